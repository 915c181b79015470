/*
 * Shared timing values and message-text markers for the handshake classes, which pick them up by
 * implementing this interface.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

public interface HandshakeConstants {
	/**
	 * 60000 ms, one minute between reconnection or queue-reopen attempts.
	 */
	public static final int MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION = 60000;

	public static final String ALL_QM_MONITORED = "ALL_QM_MONITORED";
	public static final String NOT_ALL_QM_MONITORED = "NOT_ALL_QM_MONITORED";

	/**
	 * Separates the fields of a handshake text: marker, agent name, payload.
	 */
	public static final String DELIMETER = "-|-";

	public static final String MQCLIENT_AGENT_START_STRING = "MQCLIENT_AGENT_START_STRING";
	public static final String MQMONITOR_AGENT_START_STRING = "MQMONITOR_AGENT_START_STRING";

	/**
	 * MQ counts expiry in tenths of a second, so 3000 is 300 seconds.
	 */
	public static final int MESSAGE_EXPIRY = 3000;
	/**
	 * 300000 ms, so each get waits up to five minutes.
	 */
	public static final int MESSAGE_READ_WAIT = 300000;

	public static final int KEEPALIVE_SLEEP_INTERVAL = 240000;
	public static final int MQCLIENT_ENTRIES_CLEANUP_INTERVAL = 86400000; // 24 hours
}
