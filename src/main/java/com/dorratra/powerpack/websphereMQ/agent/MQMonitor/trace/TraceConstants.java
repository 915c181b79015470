package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

/**
 * Defaults of the handshake queue manager settings, shared by the trace and discovery property
 * readers.
 */
public interface TraceConstants {
	/**
	 * 1414 is the usual listener port of an IBM MQ queue manager.
	 */
	public static final int HANDSHAKE_QM_PORT_DEFAULT = 1414;

	/**
	 * -1 means no CCSID is set and the client default is used.
	 */
	public static final int HANDSHAKE_QM_CHARACTER_SET_DEFAULT = -1;
}
