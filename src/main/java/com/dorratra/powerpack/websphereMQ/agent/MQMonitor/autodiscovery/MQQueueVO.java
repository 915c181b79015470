/*
 * Holds one queue's name, numeric type, remote queue name, remote queue manager and transmission
 * queue, and every field can be changed after construction. Equality and hashing cover all five
 * fields null-safely, so two instances match only when every field matches.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery;

public class MQQueueVO {
	private String remoteQueueName;
	private String queueName;
	private int queueType;
	private String remoteQueueManager;
	private String transmissionQueue;
	
	/**
	 * The argument order differs from the field order: queueName comes first and remoteQueueName
	 * second, so swapping the first two strings at a call site still compiles but records the
	 * remote name as the local one.
	 */
	public MQQueueVO(final String queueName,final String remoteQueueName,final int queueType,final String remoteQueueManager,final String transmissionQueue){
		this.remoteQueueName=remoteQueueName;
		this.queueName=queueName;
		this.queueType=queueType;
		this.remoteQueueManager=remoteQueueManager;
		this.transmissionQueue=transmissionQueue;
	}
	
	public String getRemoteQueueName() {
		return remoteQueueName;
	}
	public void setRemoteQueueName(String remoteQueueName) {
		this.remoteQueueName = remoteQueueName;
	}
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	public int getQueueType() {
		return queueType;
	}
	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}
	public String getRemoteQueueManager() {
		return remoteQueueManager;
	}
	public void setRemoteQueueManager(String remoteQueueManager) {
		this.remoteQueueManager = remoteQueueManager;
	}
	
	
	/**
	 * @return the transmissionQueue
	 */
	public String getTransmissionQueue() {
		return transmissionQueue;
	}

	/**
	 * @param transmissionQueue the transmissionQueue to set
	 */
	public void setTransmissionQueue(String transmissionQueue) {
		this.transmissionQueue = transmissionQueue;
	}

	/**
	 * Every field in the hash has a public setter, so changing one on an object already held in a
	 * hash-based set or map leaves it filed under its old hash; set fields before inserting, or
	 * remove the object and insert it again.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((queueName == null) ? 0 : queueName.hashCode());
		result = prime * result + queueType;
		result = prime * result + ((remoteQueueManager == null) ? 0 : remoteQueueManager.hashCode());
		result = prime * result + ((remoteQueueName == null) ? 0 : remoteQueueName.hashCode());
		result = prime * result + ((transmissionQueue == null) ? 0 : transmissionQueue.hashCode());
		return result;
	}

	/**
	 * The getClass comparison means a subclass instance never equals an MQQueueVO; a null string
	 * field equals only another null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MQQueueVO other = (MQQueueVO) obj;
		if (queueName == null) {
			if (other.queueName != null)
				return false;
		} else if (!queueName.equals(other.queueName))
			return false;
		if (queueType != other.queueType)
			return false;
		if (remoteQueueManager == null) {
			if (other.remoteQueueManager != null)
				return false;
		} else if (!remoteQueueManager.equals(other.remoteQueueManager))
			return false;
		if (remoteQueueName == null) {
			if (other.remoteQueueName != null)
				return false;
		} else if (!remoteQueueName.equals(other.remoteQueueName))
			return false;
		if (transmissionQueue == null) {
			if (other.transmissionQueue != null)
				return false;
		} else if (!transmissionQueue.equals(other.transmissionQueue))
			return false;
		return true;
	}

}
