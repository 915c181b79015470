package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.ibm.mq.MQQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a VO class for holding Queue manager and its corresponding queue objects. 
 * It purpose is to create a map for all the queues that needs to be cached against the queue manager.
 */
public class QueueManagerVO {

	private String queueManagerName;
	private Map<String, MQQueue> queuesMap;

	public QueueManagerVO() {
		queueManagerName = "";
		queuesMap = new HashMap<String, MQQueue>();
	}
	
	public Map<String, MQQueue> getQueuesMap() {
		return queuesMap;
	}
	
	public String getQueueManagerName() {
		return queueManagerName;
	}
	
	public MQQueue getQueue(String qName) {
		return queuesMap.get(qName);
	}
	
	/**
	 * Adding under an existing queue name replaces the cached queue without closing it.
	 */
	public void addQueueToMap(String qName, MQQueue queue) {
		this.queuesMap.put(qName, queue);
	}
	
	public void removeQueueFromMap(String qName) {
		this.queuesMap.remove(qName);
	}
	
	public void clearQueueMap() {
		this.queuesMap.clear();
	}
	
	public void setQueueManagerName(String qmName) {
		queueManagerName = qmName;
	}
}
