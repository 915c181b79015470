/*
 * Holds one channel's name, numeric type, connection name and transmission queue, all fixed at
 * construction, plus a transmission protocol that stays null until setTransmissionProtocol is
 * called. Equality and hashing cover all five fields, so two instances match only when every field
 * matches.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery;

public class MQChannelVO {
	private final String channelName;
	private final int channelType;
	private String transmissionProtocol;
	private final String connectionName;
	private final String transmissionQueue;
		
	/**
	 * The argument order puts transmissionQueue before connectionName, the reverse of the field
	 * order, so swapping them at a call site still compiles but stores each value in the other
	 * field.
	 */
	public MQChannelVO(String channelName, int channelType, String transmissionQueue, String connectionName) {
		this.channelName = channelName;
		this.channelType = channelType;
		this.connectionName = connectionName;
		this.transmissionQueue = transmissionQueue;
	}
	
	public String getChannelName() {
		return channelName;
	}

	public int getChannelType() {
		return channelType;
	}


	public String getTransmissionProtocol() {
		return transmissionProtocol;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public String getTransmissionQueue() {
		return transmissionQueue;
	}

	/**
	 * The protocol is part of hashCode and equals, so set it before the object goes into a
	 * hash-based set or map; changing it afterwards changes the hash the collection filed it
	 * under.
	 */
	public void setTransmissionProtocol(String transmissionProtocol) {
		this.transmissionProtocol = transmissionProtocol;
	}  

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((channelName == null) ? 0 : channelName.hashCode());
		result = prime * result + channelType;
		result = prime * result + ((connectionName == null) ? 0 : connectionName.hashCode());
		result = prime * result + ((transmissionProtocol == null) ? 0 : transmissionProtocol.hashCode());
		result = prime * result + ((transmissionQueue == null) ? 0 : transmissionQueue.hashCode());
		return result;
	}

	/**
	 * The getClass comparison means a subclass instance never equals an MQChannelVO; each string
	 * field is compared null-safely, and two nulls count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MQChannelVO other = (MQChannelVO) obj;
		if (channelName == null) {
			if (other.channelName != null)
				return false;
		} else if (!channelName.equals(other.channelName))
			return false;
		if (channelType != other.channelType)
			return false;
		if (connectionName == null) {
			if (other.connectionName != null)
				return false;
		} else if (!connectionName.equals(other.connectionName))
			return false;
		if (transmissionProtocol == null) {
			if (other.transmissionProtocol != null)
				return false;
		} else if (!transmissionProtocol.equals(other.transmissionProtocol))
			return false;
		if (transmissionQueue == null) {
			if (other.transmissionQueue != null)
				return false;
		} else if (!transmissionQueue.equals(other.transmissionQueue))
			return false;
		return true;
	}

	
}
