/*
 * Opens a client connection to the handshake queue manager using host, port, channel, optional SSL
 * cipher suite and optional CCSID from TraceProperties. getQueueManager first tries the configured
 * channel and, if that throws an MQException, retries once on SYSTEM.DEF.SVRCONN. A successful
 * fallback overwrites the shared chlName, so later calls try that channel first. It returns null
 * when both attempts fail. It keeps no connection itself: each call builds a new one, and the
 * caller owns it.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

import java.util.Hashtable;

public class HandshakeConnector {
	private static Logger logger = Logger.getLogger(HandshakeConnector.class);
	private static final String CLASS_NAME = "HandshakeConnector.";
	/**
	 * These settings are copied from TraceProperties once, when the class loads. chlName is the
	 * only one reassigned later, at the fallback.
	 */
	private static String hostName = TraceProperties.HANDSHAKE_QM_HOST_VALUE;
	private static String chlName = TraceProperties.HANDSHAKE_QM_CHANNEL_VALUE;
	private static Integer port = TraceProperties.HANDSHAKE_QM_PORT_VALUE;
	private static String ssl = TraceProperties.HANDSHAKE_QM_SSL_VALUE;
	private static String cipher = TraceProperties.HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE;
	private static Integer characterSet = TraceProperties.HANDSHAKE_QM_CHARACTER_SET_VALUE;
	/**
	 * sb holds the settings summary used in log lines. Because sb_done is set after the first
	 * call, the text is built only once and every later call reuses it.
	 */
	private static StringBuffer sb = new StringBuffer();
	private static boolean sb_done = false;

	/**
	 * Sets the JSSE trust store system property before one connection attempt, so an SSL channel
	 * can be tried standalone.
	 */
	public static void main(String[] args) {
		System.setProperty("javax.net.ssl.trustStore",
				"D:/Drive-Work/SSLCERT/truststore.jks");
		getQueueManager();

	}

	/**
	 * Synchronized because calls share and change the static sb, sb_done and chlName.
	 */
	public synchronized static MQQueueManager getQueueManager() {
		String METHOD_NAME = "getQueueManager ";
		MQQueueManager handshakeQM = null;
		// The keys are the MQ client connection property names. "MQSeries Client" selects client
		// (network) mode rather than local bindings.
		Hashtable mqProps = new Hashtable();
		mqProps.put("hostname", hostName);
		mqProps.put("port", port);
		mqProps.put("channel", chlName);
		mqProps.put("transport", "MQSeries Client");
		if (!(sb_done)) {
			sb = new StringBuffer();
			sb.append(" hostName: ").append(hostName).append(" port: ")
					.append(port);
		}
		// SSL is used only when the property is exactly "enable", which is case-sensitive. Any
		// other value leaves the cipher suite unset.
		if ("enable".equals(ssl)) {
			mqProps.put("SSL Cipher Suite", cipher);
			if (!(sb_done)) {
				sb.append(" cipher: ").append(
						TraceProperties.handshake_qm_channel_cipherspec_prop_value);
			}
		}
		// -1 means the CCSID is left unset, so the client default applies. For example, 1208 is
		// passed through as CCSID 1208.
		if (-1 != characterSet) {
			mqProps.put("CCSID", characterSet);
			if (!(sb_done)) {
				sb.append(" characterSet: ").append(characterSet);
			}
		}
		if (!(sb_done)) {
			sb_done = true;
		}
		// The empty queue manager name does not ask for a specific queue manager, so the host,
		// port and channel alone decide where the client connects.
		try {
			// to get a MQQueueManager from parameters
			handshakeQM = new MQQueueManager("", mqProps);
			if (handshakeQM != null) {
				logger
						.info(CLASS_NAME
								+ METHOD_NAME
								+ "Successful connection to queue manager for handshake using "
								+ sb.toString() + " channel: " + chlName);
				return handshakeQM;
			}
			logger
					.debug(CLASS_NAME
							+ METHOD_NAME
							+ "Not able to create queue manager connection for handshake using "
							+ sb.toString() + " channel: " + chlName
							+ ". Will try with another channel");
		} catch (MQException me) {
			logger
					.debug(CLASS_NAME
							+ METHOD_NAME
							+ "Not able to create queue manager connection for handshake using "
							+ sb.toString() + " channel: " + chlName
							+ ". Will try with another channel. "
							+ me.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME, me);
		}

		// Fallback: only the channel entry is replaced, and every other property is kept from the
		// first attempt.
		if (handshakeQM == null) {
			mqProps.put("channel", "SYSTEM.DEF.SVRCONN");
			try {
				// to get a MQQueueManager from parameters
				handshakeQM = new MQQueueManager("", mqProps);
				if (handshakeQM == null) {
					logger
							.error(CLASS_NAME
									+ METHOD_NAME
									+ "Not able to create queue manager connection for handshake using "
									+ sb.toString()
									+ " using different default channel: "
									+ "SYSTEM.DEF.SVRCONN"
									+ ". Verify the handshake properties in MQMonitor.properties. "
									+ "Connection is important for MQ transaction trace to start");
					return null;
				}
				// Remembering the fallback channel makes every later call try SYSTEM.DEF.SVRCONN
				// first, and it is also the channel named in the success log.
				chlName = "SYSTEM.DEF.SVRCONN";
				logger
						.info(CLASS_NAME
								+ METHOD_NAME
								+ "Successful connection to queue manager for handshake using "
								+ sb.toString() + " channel: " + chlName);
				return handshakeQM;
			} catch (MQException me) {
				logger
						.debug(CLASS_NAME
								+ METHOD_NAME
								+ "Not able to create queue manager connection for handshake using "
								+ "different channel "
								+ sb.toString()
								+ " channel: "
								+ "SYSTEM.DEF.SVRCONN"
								+ ". Verify the handshake properties in MQMonitor.properties. "
								+ "Connection is important for MQ transaction trace to start. "
								+ me.getMessage());
				logger.debug(CLASS_NAME + METHOD_NAME, me);
			}
			return null;
		}
		return null;
	}
}
