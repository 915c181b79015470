package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

/**
 * Names of the message flow and execution group metrics reported for objects that disappeared;
 * they are the names MetricNameConstant gives the properties of present objects.
 */
public class MBConstants {
	/**
	 * MF_STATE and EXEC_GROUP_STATE have the same text. These values must stay equal to the
	 * MetricNameConstant names, or a vanished object reports under a different metric than it had
	 * while present.
	 */
	public static final String MF_STATE = "Component Runstate";
	public static final String MF_DEPLOYED = "Deployed";
	public static final String MF_COORDINATED_TRANS_ALLOWED = "Message Flow Coordinated Transactions Allowed";
	public static final String MF_USERTRACE = "Message Flow User Trace";
	public static final String MF_TOTAL_BROKER_THREADS = "Total Broker Threads For Message Flow";
	public static final String EXEC_GROUP_STATE = "Component Runstate";
}
