/*
 * Holds only compile-time constants. In the code shown, MQDiscoverQueueManagers uses the cache
 * interval and MQDiscoveryConnector uses the fallback channel. MQDiscoveryDataProcessor implements
 * this interface and uses the agent-name prefix and the enable key without qualifying them.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

/**
 * Property names, defaults, delimiters and intervals shared by the discovery classes; times are in
 * milliseconds. The MQ client constants are inherited, so implementers use them unqualified.
 */
public interface MQDiscoveryDataConstants extends com.ibm.mq.constants.CMQC, com.ibm.mq.constants.CMQCFC, com.ibm.mq.constants.CMQXC {

	public static final String PROPERTY_NAME_MQ_AUTODISCOVERY_ENABLED = "mq.autodiscovery.enabled";
	/**
	 * 120000 ms is two minutes.
	 */
	public static final int MQ_DISCOVERYPROP_TO_MQPROP_DELAY_TIME = 120000;

	public static final String PROPERTY_NAME_MQ_AUTODISCOVERY_QUEUE_NAME = "mq.autodiscovery.queue";
	/**
	 * This default queue name applies when the mq.autodiscovery.queue property gives no value.
	 */
	public static final String MQ_AUTODISCOVERY_QUEUE_NAME_DEFAULT = "CA_WILY_AUTODISCOVERY";

	public static final String PROPERTY_NAME_MQ_AUTODISCOVERY_PROPERTIES_UPDATE = "mq.autodiscovery.properties.update";

	public static final String PROPERTY_NAME_MQ_AUTODISCOVERY_READER_INTERVAL = "mq.autodiscovery.reader.interval";
	public static final String PROPERTY_NAME_MQ_AUTODISCOVERY_WRITER_INTERVAL = "mq.autodiscovery.writer.interval";
	public static final String MQ_AUTODISCOVERY_PROPERTIES_UPDATE_DEFAULT = "false";
	public static final String PROPERTY_NAME_MQ_AUTODISCOVERY_UTILITY_LOG_ENABLED = "mq.autodiscovery.utility.log.enabled";

	public static final String MQ_AUTODISCOVERY_AUTODISCOVERY_UTILITY_LOG_ENABLED_DEFAULT = "false";
	public static final String MQ_AUTODISCOVERY_DEFAULT = "true";

	/**
	 * 120000 ms is two minutes between connection attempts, twice the queue manager attempt
	 * spacing below.
	 */
	public static final int MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION = 120000;
	public static final int MILLISECONDS_BEFORE_ATTEMPTING_QM_CONNECTION = 60000; // attempt
																					// once
																					// in
																					// 1
																					// minute
	public static final String ALL_QM_MONITORED = "ALL_QM_MONITORED";
	/**
	 * These are a pair of opposite status markers, one for when all queue managers are monitored
	 * and one for when they are not.
	 */
	public static final String NOT_ALL_QM_MONITORED = "NOT_ALL_QM_MONITORED";

	/**
	 * There are three separators: the two-character DELIMETER, a comma between discovery data
	 * fields and "@" for the data store.
	 */
	public static final String DELIMETER = "||";
	public static final String MQ_DISCOVERY_DATA_DELIMETER = ",";
	public static final String MQ_DISCOVERY_DATASTORE_DELIMETER = "@";
	public static final String MQMONITOR_AGENT_START_STRING = "MQMONITOR_AGENT_START_STRING";
	/**
	 * MQDiscoveryDataProcessor puts this prefix before the agent id, so an id of 7 gives
	 * "MQMonitor-7".
	 */
	public static final String MQMONITOR_PREPEND = "MQMonitor-";
	public static final String MQAGENT_DEFAULT_MESSAGEID = "MQClient-0";
	public static final String MQMONITOR_DEFAULT_GROUPID = "MQMonitorGrp-0";
	public static final int MESSAGE_EXPIRY = 864000;
	/**
	 * 86400000 ms is 24 hours.
	 */
	public static final int MQMONITOR_ENTRIES_CLEANUP_INTERVAL = 86400000;
	/**
	 * Both the reader and writer interval defaults are 120000 ms, which is two minutes.
	 */
	public static final long DISCOVERY_READER_INTERVAL_DEFAULT = 120000;
	public static final long DISCOVERY_WRITER_INTERVAL_DEFAULT = 120000;
	/**
	 * Nine nines, which fits within the int range.
	 */
	public static final int MAX_Q_DEPTH = 999999999;

	/**
	 * 240000 ms is four minutes. MQDiscoverQueueManagers returns the cached value on the call that
	 * finds its timestamp older than this and clears the map after it, so a result can be served a
	 * little past four minutes.
	 */
	public static final int MQ_DISCOVERY_CACHE_INTERVAL = 240000;
	/**
	 * 300000 ms is five minutes.
	 */
	public static final int PROPERTIES_FILE_LOAD_INTERVAL = 300000;

	public static final String MQ_DISCOVERY_QM_CHANNEL_DEFAULT1 = "SYSTEM.AUTO.SVRCONN";
	/**
	 * MQDiscoveryConnector retries with this channel when a connection on the configured channel
	 * throws.
	 */
	public static final String MQ_DISCOVERY_QM_CHANNEL_DEFAULT2 = "SYSTEM.DEF.SVRCONN";
	public static final String MQ_DISCOVERY_EVENT_NAME = "MQDiscoveryEvent";
	public static final String MQ_DISCOVERY_DRIVER_EVENT = "DiscoveryEvent";
	public static final String MQ_DISCOVERY_EVENT_MESSAGE_ALERT = "MQ Discovery Alert";
	public static final String MQ_DISCOVERY_EVENT_MESSAGE_QUEUE = "Queue";
	public static final String MQ_DISCOVERY_EVENT_MESSAGE_CHANNEL = "Channel";
	public static final String MQ_DISCOVERY_EVENT_MESSAGE_CHARSET = "Character Set";
	public static final String MQ_DISCOVERY_EVENT_MESSAGE_QMGR = "Queue Manager";
	public static final String MQ_DISCOVERY_EVENT_MESSAGE_HOST = "Host";
	public static final String MQ_DISCOVERY_EVENT_MESSAGE_PORT = "Port";
	public static final String MQ_DISCOVERY_EVENT_VALUE_APPLICATION_PREFIX = "MQMonitor on ";
	public static final String MQ_DISCOVERY_OPEN_BRACKET = "( ";
	public static final String MQ_DISCOVERY_CLOSE_BRACKET = " )";

	/**
	 * Every line starts with "#", which java.util.Properties reads as a comment, so the banner can
	 * sit at the top of a properties file.
	 */
	public static final String[] iAppComments = { "#************************************************************************#",
			"#          Updating MQMonitor Properties in Interactive mode             #",
			"#************************************************************************#" };

	/**
	 * This banner matches the one above in width and differs only in saying non-interactive mode.
	 */
	public static final String[] nAppComments = { "#************************************************************************#",
			"#          Updating MQMonitor Properties in non Interactive mode         #",
			"#************************************************************************#" };
}
