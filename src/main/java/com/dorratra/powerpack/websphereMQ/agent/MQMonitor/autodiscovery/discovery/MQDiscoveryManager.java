/*
 * Entry point for auto discovery. It loads the trace properties, then checks two flags. It starts
 * a discovery data processor thread and a properties thread only when the agent id is valid and
 * discovery is enabled. Otherwise it just logs that queue managers must be configured by hand.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile.MQPropertiesThread;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

public final class MQDiscoveryManager {

	private static final Logger logger = Logger.getLogger(MQDiscoveryManager.class);
	private static final String CLASS_NAME = "MQDiscoveryManager.";

	public static void startDiscovery() {
		final String METHOD_NAME = "startDiscovery ";

		logger
				.debug(CLASS_NAME + METHOD_NAME
						+ " called to start mq discovery");
		// Loaded before the two flags below are read.
		TraceProperties.load();
		// START MQ DISCOVERY PROCESS AFTER SPECIFYING THE BELOW 2
		// PARAMETERS.
		if (TraceProperties.isValidMQMonitorAgentId
				&& TraceProperties.ismqDiscoveryEnabled) {

			Thread mqPropertiesThread = null;
			
			MQDiscoveryDataProcessor discvrmgr = new MQDiscoveryDataProcessor();
			discvrmgr.start();
			mqPropertiesThread = new Thread(new MQPropertiesThread(), "MQPropropertiesThread");
			mqPropertiesThread.start();

		} else {
			logger
					.debug(CLASS_NAME
							+ METHOD_NAME
							+ " MQ Auto Discovery process are not completed successfully. Hence manual configuration is required to monitor Queue Managers.");
		}
	}

	/**
	 * Lets discovery be started on its own from the command line.
	 */
	public static void main(String[] args) {
		startDiscovery();
	}
}
