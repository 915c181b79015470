package com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery;

import java.io.Serializable;

/**
 * The queue manager and queue an application uses, as the discovery queue carries it in serialized
 * form. Packets with the same values are equal, so a cache keyed by them holds each queue once.
 */
public class QueuePacket implements Serializable {

	/**
	 * Kept fixed, so both sides of the discovery queue still read packets after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String hostName;
	private int port;
	private String channelName;
	private String qmName;
	private String queueName;
	/**
	 * -1 means none is set.
	 */
	private int ccsid = -1;

	public QueuePacket(String hostName, int port, String channelName, String qmName, String queueName) {
		this.hostName = hostName;
		this.port = port;
		this.channelName = channelName;
		this.qmName = qmName;
		this.queueName = queueName;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getQMName() {
		return qmName;
	}

	public String getQueueName() {
		return queueName;
	}

	public int getCcsid() {
		return ccsid;
	}

	/**
	 * ccsid takes part in equals and hashCode; set it before the packet goes into a hash set.
	 */
	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof QueuePacket)) {
			return false;
		}
		QueuePacket other = (QueuePacket) obj;
		return port == other.port && ccsid == other.ccsid && same(hostName, other.hostName)
				&& same(channelName, other.channelName) && same(qmName, other.qmName) && same(queueName, other.queueName);
	}

	public int hashCode() {
		// Equal packets give equal strings, so the hash agrees with equals; null fields print as
		// "null".
		return toString().hashCode();
	}

	public String toString() {
		return qmName + "@" + hostName + "@" + port + "@" + channelName + "@" + ccsid + "@" + queueName;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
