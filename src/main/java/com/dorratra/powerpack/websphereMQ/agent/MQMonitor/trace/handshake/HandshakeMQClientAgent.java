package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

/**
 * A client agent that answered the handshake, with the time its last message came.
 */
public class HandshakeMQClientAgent {

	private String agentName;
	private long timestamp;

	public HandshakeMQClientAgent(String agentName) {
		this.agentName = agentName;
		// Set only here, so a newer message time needs a new object.
		this.timestamp = System.currentTimeMillis();
	}

	public String getAgentName() {
		return agentName;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
