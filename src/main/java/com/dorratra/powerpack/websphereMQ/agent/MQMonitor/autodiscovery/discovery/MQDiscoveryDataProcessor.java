/*
 * Starts auto-discovery as a background thread. When discovery is enabled, it gets writer and
 * reader instances built with the same agent name and gives the reader the writer. It starts the
 * writer, waits one second, and then starts the reader. When discovery is disabled it only logs an
 * error. agentName stays null unless the agent id is valid.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

public class MQDiscoveryDataProcessor extends Thread implements MQDiscoveryDataConstants {
	private static Logger logger = Logger.getLogger(MQDiscoveryDataProcessor.class);
	private static final String CLASS_NAME = "MQDiscoveryDataProcessor.";

	private String agentName = null;

	@Override
	public void run() {
		final String METHOD_NAME = "run ";
		if (TraceProperties.isValidMQMonitorAgentId) {
			agentName = MQMONITOR_PREPEND + TraceProperties.MQ_MONITOR_AGENT_ID_VALUE;
		}

		if (TraceProperties.ismqDiscoveryEnabled) {
			logger.info("MQDiscovery process started.");
			MQDiscoveryDataWriter mqDiscoveryWriter = MQDiscoveryDataWriter.getInstance(agentName,
					"MQDiscoveryDataWriterThread");
			MQDiscoveryDataReader mqDiscoveryReader = MQDiscoveryDataReader.getInstance(agentName,
					"MQDiscoveryDataReaderThread", mqDiscoveryWriter);
			mqDiscoveryWriter.start();

			try {
				// The one-second pause lets the writer start running before the reader; an
				// interrupt is ignored and the reader still starts.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			mqDiscoveryReader.start();
		} else {
			logger.error(
					CLASS_NAME
							+ METHOD_NAME
							+ "*********************************************"
							+ PROPERTY_NAME_MQ_AUTODISCOVERY_ENABLED
							+ " value is false. This is mandatory property for mq auto discovery. Not connecting to autodiscovery queue. To use this, provide the "
							+ "true" + " value and restart this MQMonitor."
							+ "*********************************************");
		}

	}

	public static void main(String[] args) {
		// Turns discovery on before loading properties for this standalone run; if load returns
		// false, main stops before any thread starts.
		TraceProperties.ismqDiscoveryEnabled = true;

		boolean idvalue = TraceProperties.load();

		if (!idvalue) {
			return;
		}

		MQDiscoveryDataProcessor mgr = new MQDiscoveryDataProcessor();
		mgr.start();

		try {
			// main returns after six seconds, but the started thread is non-daemon, so the JVM
			// keeps running while it does.
			Thread.sleep(6000);
		} catch (InterruptedException e) {
		}

	}
}
