/*
 * Holds the shared string and integer constants used to classify and describe MQ activity trace
 * data: queue, channel, operation, persistence and format names, the keys and separators of dummy
 * message text, and message status codes. ActivityReportParser checks the trimmed message format
 * against the format constants and tags each parsed result with one of the message source strings.
 * Status codes are turned into text through a map that the static initializer fills once, when the
 * class loads; lookupMessageStatus reads from it.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import java.util.HashMap;
import java.util.Map;

public abstract class ActivityReportConstants {
	/** Queue types on which activity data is supplied **/
	public static final String QUEUE_LOCAL = "LOCAL";
	public static final String DLQ_LOCAL = "LOCAL (DLQ)";
	public static final String QUEUE_REMOTE = "REMOTE";
	public static final String QUEUE_TRANSMISSION = "TRANSMISSION";

	/**
	 * Unlike the constants around them, these numeric queue and definition type codes are not
	 * final.
	 */
	public static int MQ_Q_TYPE_LOCAL = 1;
	public static int MQ_Q_TYPE_ALIAS = 3;
	public static int MQ_Q_TYPE_REMOTE = 6;
	public static int MQ_Q_TYPE_CLUSTER = 7;
	public static int MQ_Q_DEF_TYPE_PERMANENT_DYNAMIC = 2;
	public static int MQ_Q_DEF_TYPE_TEMPORARY_DYNAMIC = 3;

	/** Operations on which activity data is supplied **/
	public static final String OPERATION_GET = "GET";
	public static final String OPERATION_PUT = "PUT";
	public static final String OPERATION_SEND = "SEND";
	public static final String OPERATION_RECEIVE = "RECEIVE";

	/** Channel types on which activity data is supplied **/
	public static final int MQCHT_SENDER = 1;
	public static final int MQCHT_SENDER2 = 2;
	public static final int MQCHT_RECEIVER = 3;
	public static final int MQCHT_REQUESTER = 4;
	public static final int MQCHT_CLSTER_RECEIVER = 8;
	public static final int MQCHT_CLSTER_SENDER = 9;
	public static final int MQCHT_SERVER_CONNECTION = 7;
	public static final String CHANNEL_SENDER = "SENDER";
	public static final String CHANNEL_REQUESTER = "REQUESTER";
	public static final String CHANNEL_RECEIVER = "RECEIVER";
	public static final String CHANNEL_CLSTER_SENDER = "CLUSTER-SENDER";
	public static final String CHANNEL_CLSTER_RECEIVER = "CLUSTER-RECEIVER";
	public static final String CHANNEL_SERVER_CONNECTION = "SERVER-CONNECTION";

	/** Message persistence types **/
	public static final String PERSISTENT = "PERSISTENT";
	public static final String NON_PERSISTENT = "NON-PERSISTENT";
	public static final String PERSISTENT_AS_Q_DEF = "PERSISTENT_AS_Q_DEF";

	/** Message formats on which activity data is supplied **/
	public static final String MQFMT_STRING = "MQSTR";
	public static final String MQFMT_RF_HEADER = "MQHRF"; // Header V1
	public static final String MQFMT_RF_HEADER_2 = "MQHRF2"; // Header V2
	public static final String MQFMT_DEAD_LETTER_HEADER = "MQDEAD";
	public static final String MQFMT_PCF = "MQPCF";

    /** MQ7 JMS Messages contains XML data at the start of the message data **/
	public static final String MQ7_JMS_HEADER_START = "<jms>";
	public static final String MQ7_JMS_HEADER_END = "</jms>";
	
	/** Dummy message constants **/
	public static final String DUMMY_APP_NAME = "CA_WILY_MQPP";
	public static final String DUMMY_USER_ID = "CA_WILY_MQPP";


	/** Generic constants **/
	public static final String UNKNOWN = "UNKNOWN";

	/**
	 * Dummy message text is a list of KEY=VALUE pairs joined by "||", so
	 * "QUEUE_NAME=Q1||USER_ID=u" gives two map entries; a pair with nothing after "=" is dropped.
	 */
	public static final String KEY_APPLICATION_NAME = "APPLICATION_NAME";
	public static final String KEY_PUT_DATE_TIME = "PUT_DATE_TIME";
	public static final String KEY_QUEUE_NAME = "QUEUE_NAME";
	public static final String KEY_USER_ID = "USER_ID";
	public static final String KEY_MESSAGE_EXPIRY = "MESSAGE_EXPIRY";
	public static final String KEY_QUEUE_MANAGER_NAME = "QUEUE_MANAGER_NAME";
	public static final String KEY_VALUE_SEPARATOR = "=";
	/**
	 * This is a regular expression for String.split that matches two literal vertical bars; the
	 * backslashes are needed because a bare bar means alternation.
	 */
	public static final String KEY_SEPARATOR = "\\|\\|";
	public static final String DATA_START_INDICATOR = "-DATA-";

	/** Message sources **/
	public static final String ACTIVITY_MESSAGE_TYPE = "ACTIVITY";
	public static final String DLQ_MESSAGE_TYPE = "DLQ";
	public static final String DUMMY_MESSAGE_TYPE = "DUMMY";

	/** default queue name used for receiving activity trace data **/
	public static final String ACTIVITY_QUEUE_NAME_DEFAULT = "SYSTEM.ADMIN.ACTIVITY.QUEUE";

	/** Zero filled message ID **/
	public static final String ZERO_MQ_ID = "000000000000000000000000000000000000000000000000";

	/** MQ Message status **/
	public static final String MSG_STATUS_CONSUMED_VALUE = "Message is consumed";
	public static final String MSG_STATUS_CONSUMED_OR_EXPIRED_VALUE = "Message is consumed or expired";
	public static final String MSG_STATUS_NOT_CONSUMED_VALUE = "Message is not consumed";
	public static final String MSG_STATUS_IN_DLQ_VALUE = "Message is in dead letter queue";
	public static final String MSG_STATUS_Q_GET_INHIBITED_VALUE = "Queue is get inhibited";
	public static final String MSG_STATUS_POLLING_DISABLED_VALUE = "Polling of queue is disabled";
	public static final String MSG_STATUS_UNKOWN_VALUE = "Message status is unknown";
	public static final String MSG_STATUS_EXPIRED_VALUE = "Message is expired";

	/**
	 * Each code here, from -1 to 6, has a text entry in messageStatusMap, eight entries in all.
	 */
	public static final int MSG_STATUS_CONSUMED = 0;
	public static final int MSG_STATUS_NOT_CONSUMED = 1;
	public static final int MSG_STATUS_IN_DLQ = 2;
	public static final int MSG_STATUS_Q_GET_INHIBITED = 3;
	public static final int MSG_STATUS_POLLING_DISABLED = 4;
	public static final int MSG_STATUS_EXPIRED = 5;
	public static final int MSG_STATUS_CONSUMED_OR_EXPIRED = 6;
	public static final int MSG_STATUS_UNKNOWN = -1;

	/**
	 * The keys are boxed Integer status codes, so an int must be boxed before lookup, as
	 * lookupMessageStatus does.
	 */
	public static final Map messageStatusMap = new HashMap();

	static {
		messageStatusMap.put(new Integer(MSG_STATUS_CONSUMED), MSG_STATUS_CONSUMED_VALUE);
		messageStatusMap.put(new Integer(MSG_STATUS_CONSUMED_OR_EXPIRED), MSG_STATUS_CONSUMED_OR_EXPIRED_VALUE);
		messageStatusMap.put(new Integer(MSG_STATUS_NOT_CONSUMED), MSG_STATUS_NOT_CONSUMED_VALUE);
		messageStatusMap.put(new Integer(MSG_STATUS_IN_DLQ), MSG_STATUS_IN_DLQ_VALUE);
		messageStatusMap.put(new Integer(MSG_STATUS_Q_GET_INHIBITED), MSG_STATUS_Q_GET_INHIBITED_VALUE);
		messageStatusMap.put(new Integer(MSG_STATUS_POLLING_DISABLED), MSG_STATUS_POLLING_DISABLED_VALUE);
		messageStatusMap.put(new Integer(MSG_STATUS_UNKNOWN), MSG_STATUS_UNKOWN_VALUE);
		messageStatusMap.put(new Integer(MSG_STATUS_EXPIRED), MSG_STATUS_EXPIRED_VALUE);
	}
	
	/**
	 * Returns the status text for a code, or null for a code not in the map; for example, 7 gives
	 * null and -1 gives the unknown-status text.
	 */
	public static String lookupMessageStatus(int msgStatusCode)
	{
		return (String)messageStatusMap.get(new Integer(msgStatusCode));
	}

}
