/*
 * Caches queue manager descriptions in one process-wide instance, keyed by a string built from
 * name, host, port, channel and CCSID. getQMPropeties returns a cached entry or builds a new one
 * and asks MQMonitorAgents whether this agent has already recorded the key. Only when it has not
 * does it queue the key with a timestamp in the report list and cache the entry. A second map
 * collects, per key, the names of queues not discovered, and callers remove or clear entries once
 * they have handled them.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQMonitorAgents;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MQQueueManagerRepository {
	private String agentName = null;
	/**
	 * Defaults to a ConcurrentHashMap, but setConnectedQueueMgrs can replace it with whatever map
	 * the caller supplies.
	 */
	private Map<String, MQQueueManagerVO> connectedQueueMgrs=newHashMap();
	
	// This list holds queue manager keys, each with the time it was added, that are still to be reported
	private List<String> qmgrListToReport = new CopyOnWriteArrayList<String>();
		
	//This map contains the qmgr and the list of undiscovered queues in it.
	private ConcurrentMap<String, List> unDiscoveredQueueMgrsMap = new ConcurrentHashMap<String, List>();
	
	private static Map queuePackets = new HashMap();
	
	// This is the singleton instance
	private static final MQQueueManagerRepository QM_INSTANCE=new MQQueueManagerRepository();
	private long timestamp = 0;
	
	private static final String mqMonitorAgentName="MQMonitor-"+TraceProperties.MQ_MONITOR_AGENT_ID_VALUE;
	
	/**
	 * This method returns the MQ singleton instance.
	 * 
	 * @return the repository instance
	 */
	public static MQQueueManagerRepository getInstance() {
		return QM_INSTANCE;
	}

	private MQQueueManagerRepository(){
		// Built the same way as the static mqMonitorAgentName used in getQMPropeties; timestamp
		// holds the construction time until setTimestamp replaces it.
		agentName = "MQMonitor-"+TraceProperties.MQ_MONITOR_AGENT_ID_VALUE;
		timestamp = System.currentTimeMillis();
	}

	public void setConnectedQueueMgrs(Map<String, MQQueueManagerVO> connectedQueueMgrs) {
		this.connectedQueueMgrs = connectedQueueMgrs;
	}
	public  static <K,V> ConcurrentHashMap<K,V> newHashMap(){
	    return new ConcurrentHashMap<K,V>();
	}
	
	public MQQueueManagerVO getQMPropeties(String hostName,int port,String channel,String queueManagerName,int ccsid,
			String[] serverChannels){
		MQQueueManagerVO qmProp = null;
		String qmReposkey = buildQMReposKey(hostName,port,channel,queueManagerName,ccsid);
		if(connectedQueueMgrs.containsKey(qmReposkey)){
			qmProp = connectedQueueMgrs.get(qmReposkey);
		}else{
			qmProp = new MQQueueManagerVO(hostName,port,channel,queueManagerName);
			qmProp.setCcsid(ccsid);
			if(null != serverChannels && serverChannels.length > 0){
				qmProp.setServerChannels(serverChannels);
			}
			MQMonitorAgents mqMonitorAgents = MQMonitorAgents.getInstance();
			// A true result means the key was already recorded for this agent, and the new object
			// is then returned without being cached or queued, so the next call with the same
			// arguments builds a fresh one again.
			boolean qmReported = mqMonitorAgents.updateMQMonitorAgentQmgr(mqMonitorAgentName, qmReposkey);
			if(!qmReported){
				long dateTime = System.currentTimeMillis();
				// Each entry is the key, an asterisk, then the current time in milliseconds, so
				// one key queued at two different times yields two distinct strings.
				qmgrListToReport.add(qmReposkey+"*"+dateTime);
				synchronized(connectedQueueMgrs){ 
		    		connectedQueueMgrs.put(qmReposkey, qmProp);
		    		}
			}
		}
		return qmProp;
	}

	public void updateConnectedQueueMgrs(MQQueueManagerVO qmProp, String channel){
		if(connectedQueueMgrs.containsValue(qmProp)){
			String hostName = qmProp.getHostName();
			int port = qmProp.getPort();
			String queueManagerName = qmProp.getQueueManagerName();
			// The old entry is removed under a key with a null channel, which StringBuilder
			// renders as the text "null", e.g. "QM1@host1@1414@null@1208"; an entry stored under a
			// real channel name is left in place. The replacement receives only host, port,
			// channel and name, and its key reuses the old object's CCSID.
			String key = buildQMReposKey(hostName, port, null, queueManagerName, qmProp.getCcsid());
			connectedQueueMgrs.remove(key);
			key = buildQMReposKey(hostName, port, channel, queueManagerName, qmProp.getCcsid());
			qmProp = new MQQueueManagerVO(hostName,port,channel,queueManagerName);
			connectedQueueMgrs.put(key, qmProp);
		}
	}

	public void setQMPropeties(String hostName,int port,String channel,String queueManagerName,
			MQQueueManagerVO qmProp){
		String qmReposkey = buildQMReposKey(hostName,port,channel,queueManagerName,qmProp.getCcsid());
		connectedQueueMgrs.put(qmReposkey, qmProp);
	}
	
	/**
	 * Example: name QM1, host host1, port 1414, channel CH1 and ccsid 1208 give
	 * "QM1@host1@1414@CH1@1208". The same builder feeds both maps, so keys from either map can be
	 * passed to the matching remove method.
	 */
	private String buildQMReposKey(String hostName,int port,String channel,String queueManagerName,int ccsid){
		StringBuilder qmReposkey= new StringBuilder();
		qmReposkey.append(queueManagerName);
		qmReposkey.append('@');
		qmReposkey.append(hostName);
		qmReposkey.append('@');
		qmReposkey.append(port);
		qmReposkey.append('@');
		qmReposkey.append(channel);
		qmReposkey.append('@');
		qmReposkey.append(ccsid);
		return qmReposkey.toString();
	}
	
	public void removeConnectedQueueMgrs(String key){
		connectedQueueMgrs.remove(key);
	}
	
	
	public Map<String, MQQueueManagerVO> getConnectedQueueMgrs() {
		return connectedQueueMgrs;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the agentName
	 */
	public String getAgentName() {
		return agentName;
	}

	/**
	 * @return the qmgrListToReport
	 */
	public List<String> getQmgrListToReport() {
		return qmgrListToReport;
	}

	/**
	 * @param qmgrListToReport the qmgrListToReport to set
	 */
	public void setQmgrListToReport(List<String> qmgrListToReport) {
		this.qmgrListToReport = qmgrListToReport;
	}
	
	/**
	 * Clears the list of queue managers to report.
	 */
	public void clearQmgrListToReport() {
		this.qmgrListToReport.clear();
	}

		
	/**
	 * This method puts the undiscovered queue managers and the queues from it in cache.
	 * 
	 * @param hostName
	 * @param port
	 * @param channel
	 * @param queueManagerName
	 * @param ccsid
	 * @param queueName the undiscovered queue
	 */
	public void putUnDiscoveredQueueMgrs(String hostName, int port,String channel,String queueManagerName, int ccsid, String queueName) {
		// Queue names are de-duplicated per key: adding "Q1" twice for the same key leaves a
		// one-item list. A key not yet present starts a fresh list holding just that name.
		String qmReposkey = buildQMReposKey(hostName,port,channel,queueManagerName,ccsid);	
		if(unDiscoveredQueueMgrsMap.containsKey(qmReposkey)){
			List queueList = unDiscoveredQueueMgrsMap.get(qmReposkey);
			if(!queueList.contains(queueName)){
				queueList.add(queueName);
			}
		}else{
			List queueList = new ArrayList();
			queueList.add(queueName);
			unDiscoveredQueueMgrsMap.put(qmReposkey,queueList);
		}
	}
	
	/**
	 * @return the unDiscoveredQueueMgrsMap
	 */
	public ConcurrentMap<String, List> getUnDiscoveredQueueMgrsMap() {
		return unDiscoveredQueueMgrsMap;
	}
	/**
	 * @param unDiscoveredQueueMgrsMap the unDiscoveredQueueMgrsMap to set
	 */
	private void setUnDiscoveredQueueMgrsMap(
			ConcurrentMap<String, List> unDiscoveredQueueMgrsMap) {
		this.unDiscoveredQueueMgrsMap = unDiscoveredQueueMgrsMap;
	}
	/**
	 * @param qmReposkey the queue manager key to remove
	 */
	public void removeUnDiscoveredQueueMgrsMap(String qmReposkey) {
		unDiscoveredQueueMgrsMap.remove(qmReposkey);
	}
	
	
}
