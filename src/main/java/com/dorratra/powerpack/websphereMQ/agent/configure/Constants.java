package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.MetricNameConstant;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings shared by the configuration setup classes.
 */
public class Constants {
	/**
	 * The handshake queue; replaced by the handshake.queue property when it is read.
	 */
	public static String CA_WILY_HANDSHAKE_QUEUE = "CA_WILY_HANDSHAKE";

	/** Short cipher spec names to the suites of the client; the same map the monitor uses. */
	public static final Map cipherMap = MetricNameConstant.cipherMap;

	/** Queue manager property to change, to the value it is set to as the report shows it. */
	public static final Map QMAttributeToChange = new HashMap();

	static {
		// The key must match the name preparePCFContexts registers; "queue" is compared
		// case-insensitively with the inquired value.
		QMAttributeToChange.put("Activity recording", "queue");
	}
}
