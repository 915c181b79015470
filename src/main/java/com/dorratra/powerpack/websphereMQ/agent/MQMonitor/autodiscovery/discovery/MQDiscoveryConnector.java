/*
 * Opens a client connection to a queue manager for discovery, using handshake settings copied from
 * TraceProperties when the class is initialised. getQueueManager builds a connection property
 * table and tries the configured channel first. If that attempt throws, it retries once with
 * SYSTEM.DEF.SVRCONN, and it returns null if both attempts fail. A static StringBuffer describing
 * the connection is built on the first call and reused in log text, and getSb exposes it. The
 * method is synchronized because it reads and changes this static state.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

import java.util.Hashtable;

public class MQDiscoveryConnector {
	private static Logger logger = Logger.getLogger(MQDiscoveryConnector.class);
	private static final String CLASS_NAME = "MQDiscoveryConnector.";
	private static String hostName;
	private static String chlName;
	private static Integer port;
	private static String ssl;
	private static String cipher;
	private static Integer characterSet;

	static {
		// These values are read once, when the class is initialised, and are not re-read on later
		// calls.
		hostName = TraceProperties.HANDSHAKE_QM_HOST_VALUE;
		chlName = TraceProperties.HANDSHAKE_QM_CHANNEL_VALUE;
		port = TraceProperties.HANDSHAKE_QM_PORT_VALUE;
		ssl = TraceProperties.HANDSHAKE_QM_SSL_VALUE;
		cipher = TraceProperties.HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE;
		characterSet = TraceProperties.HANDSHAKE_QM_CHARACTER_SET_VALUE;
	}

	/**
	 * The connection summary for log messages stays empty until the first getQueueManager call;
	 * sb_done makes sure it is built only once.
	 */
	private static StringBuffer sb = new StringBuffer();
	private static boolean sb_done = false;

	public static void main(String[] args) {
		getQueueManager();
	}

	public static synchronized MQQueueManager getQueueManager() {
		final String METHOD_NAME = "getQueueManager ";

		MQQueueManager autodiscoverQM = null;
		Hashtable mqProps = new Hashtable();
		mqProps.put("hostname", hostName);
		mqProps.put("port", port);
		mqProps.put("channel", chlName);
		mqProps.put("transport", "MQSeries Client");

		// Only the first call builds the text, so later calls log that first summary even though
		// the property table is rebuilt each time.
		if (!sb_done) {
			sb = new StringBuffer();
			sb.append(" hostName: ").append(hostName).append(" port: ").append(port);
		}

		// The cipher suite is added only when ssl is exactly "enable", which is case-sensitive;
		// any other value, including null, means no SSL entry.
		if ("enable".equals(ssl)) {
			mqProps.put("SSL Cipher Suite", cipher);
			if (!sb_done) {
				sb.append(" cipher: ").append(TraceProperties.handshake_qm_channel_cipherspec_prop_value);
			}
		}

		// A character set of -1 leaves CCSID out of the table, so the client's default applies.
		if (-1 != characterSet.intValue()) {
			mqProps.put("CCSID", characterSet);
			if (!sb_done)
				sb.append(" characterSet: ").append(characterSet);
		}
		if (!sb_done)
			sb_done = true;

		try {
			// The empty queue manager name lets the client accept whichever queue manager answers
			// on that host, port and channel.
			autodiscoverQM = new MQQueueManager("", mqProps);

			if (autodiscoverQM != null) {
				logger.info(CLASS_NAME + METHOD_NAME
						+ "Successful connection to queue manager for discovery using " + sb.toString()
						+ " channel: " + chlName);
				return autodiscoverQM;
			}

			logger.debug(CLASS_NAME + METHOD_NAME
					+ "Not able to create queue manager connection for discovery using " + sb.toString()
					+ " channel: " + chlName + ". Will try with another channel");
		}

		catch (MQException me) {
			logger.debug(CLASS_NAME + METHOD_NAME
					+ "Not able to create queue manager connection for discovery using " + sb.toString()
					+ " channel: " + chlName + ". Will try with another channel. " + me.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME, me);
		}

		if (autodiscoverQM == null) {
			// Only the channel entry is replaced; host, port, cipher and CCSID carry over to the
			// second attempt.
			mqProps.put("channel",
					MQDiscoveryDataConstants.MQ_DISCOVERY_QM_CHANNEL_DEFAULT2);
			try{
			autodiscoverQM = new MQQueueManager("", mqProps);

			if (autodiscoverQM != null) {
				// On success the static chlName switches to the fallback, so later calls try
				// SYSTEM.DEF.SVRCONN first.
				chlName = MQDiscoveryDataConstants.MQ_DISCOVERY_QM_CHANNEL_DEFAULT2;
				logger.info(CLASS_NAME + METHOD_NAME
						+ "Successful connection to queue manager for discovery using " + sb.toString()
						+ " channel: " + chlName);
				return autodiscoverQM;
			}

			logger.debug(CLASS_NAME + METHOD_NAME
					+ "Not able to create queue manager connection for discovery using " + sb.toString()
					+ " using different default channel: " + MQDiscoveryDataConstants.MQ_DISCOVERY_QM_CHANNEL_DEFAULT2
					+ ". Verify the discovery properties in MQMonitor.properties. ");
		

		} catch (MQException me) {
		logger.debug(CLASS_NAME
				+ METHOD_NAME
				+ " Not able to create queue manager connection for discovery using different channel "
				+ sb.toString() + " channel: " + MQDiscoveryDataConstants.MQ_DISCOVERY_QM_CHANNEL_DEFAULT2 + "."
				+ me.getMessage());
		logger.debug(CLASS_NAME + METHOD_NAME, me);
	}
	}

	// Reached only when both attempts fail, so callers must handle null.
	return null;
}

/**
 * Returns the shared buffer itself, which is empty until getQueueManager has run once.
 */
public static StringBuffer getSb() {
		return sb;
	}
}
