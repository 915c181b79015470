package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * File names, version markers and key lists of the properties upgrade and of the discovery file.
 * The version strings are matched as substrings of the line holding VERSION, so none of them may
 * contain another.
 */
public abstract class Constants {
	public static final String EMPTY_STRING = "";
	/** What String.valueOf gives for a missing value. */
	public static final String NULL_STRING = "null";

	/** Marks the version line of every properties file. */
	public static final String VERSION = "Properties File Version";
	/**
	 * Versions match as substrings of the version line, e.g. a line holding "Version 9.1" matches
	 * VERSION_91.
	 */
	public static final String VERSION_4 = "Version 4.";
	public static final String VERSION_40 = "Version 4.0";
	public static final String VERSION_5 = "Version 5.";
	public static final String VERSION_81 = "Version 8.1";
	public static final String VERSION_90 = "Version 9.0";
	public static final String VERSION_91 = "Version 9.1";
	public static final String DRAFT = "Draft";

	public static final String MQMONITOR_PROPERTIES_FILE = "MQMonitor.properties";
	public static final String EPAMQMONITOR_PROPERTIES_FILE = "epaMQMonitor.properties";
	public static final String MBMONITOR_PROPERTIES_FILE = "MBMonitor.properties";
	public static final String MQDISCOVERY_LIST_FILE = "MQDiscovery.list";

	/** The lines between these markers of a template name the keys taken over from the old file. */
	public static final String TEMPLATE_START_PROPERTIES = "#TEMPLATE_START_PROPERTIES";
	public static final String TEMPLATE_END_PROPERTIES = "#TEMPLATE_END_PROPERTIES";

	/** Old and current name of the execution group key of a broker. */
	public static final String EXEGRP_50 = ".execution.group";
	public static final String EXEGRP_60 = ".executiongroup";

	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";
	public static final String RECOMMENDED_VALUE = "recommended";
	public static final String NEVER_VALUE = "never";

	/** Relative to the properties directory. */
	public static final String PROP_FILE_BACKUP_LOCATION = "backup" + File.separator;

	/** File name to the template it is merged from. */
	public static final Map propertiesTemplates = new HashMap();
	/** File name to the draft written before the final rename. */
	public static final Map propertiesDraft = new HashMap();
	/** File name to its kind: 1 queue manager monitor, 2 broker monitor, 3 older monitor file, 4 discovery list. */
	public static final Map propertiesFileID = new HashMap();
	/** Current key to its name in 4.x and 5.x files. */
	public static final Map MQProperties = new HashMap();
	/**
	 * Broker keys, each mapped to itself by the static block.
	 */
	public static final Map MBPropertis = new HashMap();

	/** Keys that stand alone in the queue manager monitor file. */
	public static final ArrayList ABSOLUTE_KEYS = new ArrayList(Arrays.asList(new String[] {
			"recommended.metrics.manager", "recommended.metrics.channelinitiator", "recommended.metrics.pagesets",
			"recommended.metrics.log", "recommended.metrics.channel", "recommended.metrics.queue",
			"truststore.path", "keystore.path", "keystore.password",
			"mq.monitor.agent.id", "mq.autodiscovery.enabled", "mq.autodiscovery.queue",
			"mq.autodiscovery.properties.update", "mq.autodiscovery.reader.interval",
			"mq.autodiscovery.writer.interval", "mq.autodiscovery.utility.log.enabled",
			"handshake.mqagent.id", "handshake.qm.host", "handshake.qm.port", "handshake.qm.channelname",
			"handshake.qm.character.set", "handshake.qm.ssl", "handshake.qm.channel.ssl.cipherspec", "handshake.queue",
			"trace.polling.enabled", "trace.polling.interval", "trace.polling.retry.count",
			"trace.dlq.activity.enabled", "trace.dlq.flag.time", "trace.hold.maxduration", "trace.hold.minduration",
			"trace.sleepcycle.interval", "trace.message.batchsize" }));

	/**
	 * Keys that follow each entry of mq.monitor.list. The discovery file takes them by index: 0
	 * host, 1 port, 3 channel, 8 character set, 22 channel list, 24 queue list.
	 */
	public static final ArrayList PART_KEYS = new ArrayList(Arrays.asList(new String[] {
			".host", ".port", ".ssl", ".channelname", ".channel.ssl.cipherspec", ".delaytime",
			".report.static.freq", ".filter.exclude.static", ".character.set", ".queue.filter.exclude.dynamic",
			".monitor.manager", ".monitor.queue", ".monitor.channel", ".monitor.channelinitiator",
			".monitor.pagesets", ".monitor.log", ".monitor.cluster", ".queue.filter.exclude.system",
			".queue.filter.includeonly.regex", ".channel.filter.exclude.system", ".channel.filter.includeonly.regex",
			".performance.event.queue", ".channel.list", ".qmgr.event.queue", ".queue.list",
			".channel.event.queue", ".event.destructive.get" }));
	/**
	 * The same list object, not a copy: a change to either shows in both. Inserting or reordering
	 * keys shifts the indexes the discovery file takes.
	 */
	public static final ArrayList PART_KEYS_8 = PART_KEYS;

	/** Keys written for each queue manager of the discovery file: 2 is the channel, 3 the last one. */
	public static final ArrayList MQ_DISCOVERY_LIST_KEYS_9 = new ArrayList(Arrays.asList(new String[] {
			".host", ".port", ".channelname", ".character.set" }));
	/** Written after the channel (0) or the last key (1) when discovery found more. */
	public static final ArrayList MQ_DISCOVERY_LIST_EXTRA_KEYS = new ArrayList(Arrays.asList(new String[] {
			".channel.list", ".queue.list" }));

	static {
		propertiesTemplates.put(MQMONITOR_PROPERTIES_FILE, "MQMonitor.template");
		// epaMQMonitor.properties is merged from the same template as MQMonitor.properties.
		propertiesTemplates.put(EPAMQMONITOR_PROPERTIES_FILE, "MQMonitor.template");
		propertiesTemplates.put(MBMONITOR_PROPERTIES_FILE, "MBMonitor.template");
		propertiesTemplates.put(MQDISCOVERY_LIST_FILE, "MQDiscovery.template");

		// Both monitor files write the same draft, MQMonitor.properties.draft, so their upgrades
		// must not run at the same time.
		propertiesDraft.put(MQMONITOR_PROPERTIES_FILE, "MQMonitor.properties.draft");
		propertiesDraft.put(EPAMQMONITOR_PROPERTIES_FILE, "MQMonitor.properties.draft");
		propertiesDraft.put(MBMONITOR_PROPERTIES_FILE, "MBMonitor.properties.draft");
		propertiesDraft.put(MQDISCOVERY_LIST_FILE, "MQDiscovery.list.draft");

		// Kind 3 is epaMQMonitor.properties, which shares the template and draft of kind 1.
		propertiesFileID.put(MQMONITOR_PROPERTIES_FILE, new Integer(1));
		propertiesFileID.put(MBMONITOR_PROPERTIES_FILE, new Integer(2));
		propertiesFileID.put(EPAMQMONITOR_PROPERTIES_FILE, new Integer(3));
		propertiesFileID.put(MQDISCOVERY_LIST_FILE, new Integer(4));

		// In the current and the old name only the letter case differs.
		MQProperties.put("mq.monitor.list", "MQ.monitor.list");

		String[] mbKeys = { "configuration.manager.host", "configuration.manager.port",
				"configuration.manager.queue.manager", "mq.broker.monitor.list", "mq.broker.list", "cmp.ssl", "jms.ssl",
				"cmp.connection.ssl.cipherspec", "broker.connection.ssl.cipherspec", "jms.connection.ssl.cipherspec", "jms.broker.host", "jms.broker.port", "jms.broker.queue.manager",
				"jms.broker.channel", "jms.broker.character.set", "statistics.broker.list", "node.type.list",
				"recommended.metrics.messageflow.statistics", "recommended.metrics.broker.statistics",
				"static.delaytime", "truststore.path", "keystore.path", "keystore.password" };
		// Every broker key maps to itself, so its old and current names agree.
		for (int i = 0; i < mbKeys.length; i++) {
			MBPropertis.put(mbKeys[i], mbKeys[i]);
		}
	}
}
