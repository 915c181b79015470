/*
 * Builds and parses the text messages exchanged with client agents, carrying the monitor agent's
 * name held by a single shared instance.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

import com.ibm.mq.MQC;
import com.ibm.mq.MQMessage;
import com.dorratra.org.apache.log4j.Logger;

import java.io.IOException;

public class HandshakePacket implements HandshakeConstants {
	private static Logger logger = Logger.getLogger(HandshakePacket.class);
	private static final String CLASS_NAME = "HandshakePacket.";

	private static HandshakePacket instance = null;

	private String agentName = null;

	private HandshakePacket(String agentName) {
		this.agentName = agentName;
	}

	/**
	 * Only the first caller's agentName is kept. Later calls return the same instance and ignore
	 * their argument.
	 */
	public synchronized static HandshakePacket getInstance(String agentName) {
		if (instance == null)
			instance = new HandshakePacket(agentName);
		return instance;
	}

	/**
	 * The message ID is set to the client agent's name bytes so the message is addressed to that
	 * agent. The message is a string datagram that expires after 300 seconds and is discarded if
	 * it cannot be delivered. Body example: marker + "-|-" + this agent + "-|-" + payload. If
	 * writeString fails, the error is logged and the message is still returned.
	 */
	public MQMessage createMessageForMQClientAgent(String mqClientAgentName,
			String messageForMQClients) {
		String METHOD_NAME = "createMessageForMQClientAgent ";
		MQMessage msg = new MQMessage();
		try {
			msg.messageId = mqClientAgentName.getBytes();
			msg.format = MQC.MQFMT_STRING;
			msg.messageType = MQC.MQMT_DATAGRAM;
			msg.expiry = MESSAGE_EXPIRY;
			msg.report = msg.report | MQC.MQRO_DISCARD_MSG;

			msg.writeString(MQMONITOR_AGENT_START_STRING + DELIMETER + agentName + DELIMETER + messageForMQClients);
		} catch (IOException e) {
			logger.error(CLASS_NAME + METHOD_NAME + e.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);
		}
		return msg;
	}

	/**
	 * Returns the text after the client marker and one delimiter, or null for any other text.
	 * Example: "MQCLIENT_AGENT_START_STRING-|-agentA" skips 27 + 3 = 30 characters and returns
	 * "agentA".
	 */
	public String extractMQClientAgentName(String text) {
		boolean messageFromMQClientAgentFlag = text
				.startsWith(MQCLIENT_AGENT_START_STRING);
		if (messageFromMQClientAgentFlag) {
			String agentName = text.substring(MQCLIENT_AGENT_START_STRING
					.length()
					+ DELIMETER.length());
			return agentName;
		}
		return null;
	}

	public boolean isRequestMessage(MQMessage message) {
		return false;
	}
}
