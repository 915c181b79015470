/*
 * Entry thread for the handshake: when the configured agent ID is valid, it starts the writer
 * thread and then, ten seconds later, the reader thread that is handed that writer.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

public class HandshakeManager extends Thread implements HandshakeConstants {
	private static Logger logger = Logger.getLogger(HandshakeManager.class);
	private static final String CLASS_NAME = "HandshakeManager.";

	private String agentName = null;

	public void run() {
		String METHOD_NAME = "run ";

		// The agent ID is read before the validity check because the writer singleton and the
		// reader both take it.
		agentName = TraceProperties.HANDSHAKE_MQAGENT_ID_VALUE;

		// The handshake threads are started only when a valid agent ID is configured
		if (TraceProperties.isValidMQAgentId) {
			HandshakeWriter writer = HandshakeWriter.getInstance(agentName,
					"MQAgentsHandshakeWriterThread");

			HandshakeReader reader = new HandshakeReader(agentName,
					"MQAgentsHandshakeReaderThread", writer);
			// The writer starts ten seconds before the reader. An interrupt during that wait is
			// ignored, and the reader still starts.
			writer.start();

			try {
				sleep(10000);
			} catch (InterruptedException ie) {
			}

			reader.start();
		}
	}
		
	/**
	 * Starts the manager and keeps main alive for 6000000 ms, which is 100 minutes.
	 */
	public static void main(String[] args) {
		HandshakeManager mgr = new HandshakeManager();
		mgr.start();
		try {
			Thread.sleep(6000000);
		} catch (InterruptedException e) {

		}
	}
}
