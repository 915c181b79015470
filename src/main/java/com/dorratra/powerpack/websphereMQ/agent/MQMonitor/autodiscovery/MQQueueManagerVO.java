package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery;

import java.util.ArrayList;
import java.util.List;

/**
 * A discovered queue manager: how to reach it, its server connection channels and the queues and
 * channels discovery found on it.
 */
public class MQQueueManagerVO {
	private String hostName;
	private int port;
	private String channel;
	private String queueManagerName;
	/**
	 * -1 means none is set.
	 */
	private int ccsid = -1;
	private String[] serverChannels;
	private List queues = new ArrayList();
	private List channels = new ArrayList();

	public MQQueueManagerVO(String hostName, int port, String channel, String queueManagerName) {
		this.hostName = hostName;
		this.port = port;
		this.channel = channel;
		this.queueManagerName = queueManagerName;
	}

	/**
	 * A remote queue manager reached through the given one, with the queue on it that is used.
	 */
	public MQQueueManagerVO(String hostName, int port, String channel, String remoteQueueManagerName,
			String remoteQueueName) {
		this(hostName, port, channel, remoteQueueManagerName);
		// Starts the queue list with the remote queue, so getQueues returns it ahead of any queue
		// added later.
		queues.add(new MQQueueVO(remoteQueueName, null, 0, remoteQueueManagerName, null));
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getChannel() {
		return channel;
	}

	public String getQueueManagerName() {
		return queueManagerName;
	}

	public int getCcsid() {
		return ccsid;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public void setServerChannels(String[] serverChannels) {
		this.serverChannels = serverChannels;
	}

	/**
	 * The server connection channels as the comma separated list of the discovery file, or null
	 * when none is known.
	 */
	public String getServerChannels() {
		// An empty array is treated like null, so callers never get an empty string.
		if (serverChannels == null || serverChannels.length == 0) {
			return null;
		}
		// For {"A", "B", "C"} this gives "A,B,C"; a single channel gives its name alone.
		StringBuilder list = new StringBuilder(serverChannels[0]);
		for (int i = 1; i < serverChannels.length; i++) {
			list.append(',').append(serverChannels[i]);
		}
		return list.toString();
	}

	public void setChannelProperties(MQChannelVO channelProperties) {
		// Each call appends, so a channel set twice is listed twice.
		channels.add(channelProperties);
	}

	public void setQueueProperties(MQQueueVO queueProperties) {
		queues.add(queueProperties);
	}

	/**
	 * The MQQueueVO entries in the order they were found.
	 */
	public List getQueues() {
		// This is the list itself, so changes made through it change this object.
		return queues;
	}
}
