/*
 * Records one monitoring agent: its name, a timestamp set at creation, and the list of queue
 * manager keys assigned to it. The writer reads this list and joins it with commas into its queue
 * message.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import java.util.ArrayList;
import java.util.List;

public class MQDiscoveryMQMonitorAgent  {
	
	private String agentName=null;
	private long timestamp=0;
	private List mqMonitorkeysList ;
	
	public MQDiscoveryMQMonitorAgent(String agentName){
		this.agentName=agentName;
		this.timestamp=System.currentTimeMillis();
		mqMonitorkeysList=new ArrayList();
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getAgentName() {
		return agentName;
	}
	
	public List getMqMonitorQmgrList() {
		return mqMonitorkeysList;
	}
	
	/**
	 * Replaces the list reference outright, so any later adds go into the list passed here.
	 */
	public void setMqMonitorAgents(List mqMonitorKeyList) {
		this.mqMonitorkeysList = mqMonitorKeyList;
	}
	

	/**
	 * Skips keys already present, so discovering the same queue manager again does not add it
	 * twice.
	 */
	public void addQmgrToMqMonitorAgent(String qmgrKeys){
		if(!mqMonitorkeysList.contains(qmgrKeys))
		mqMonitorkeysList.add(qmgrKeys);
	}

}
