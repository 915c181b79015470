/*
 * Keeps a process-wide registry of MQMonitor agents, each mapped to the queue manager keys it
 * reports, and purges agents that have not updated within a day. Callers first get the single
 * instance from getInstance(), then feed agent data through addMQMonitorAgentName or
 * updateMQMonitorAgentQmgr. Both methods, and the purge, lock that instance. They share
 * mqMonitorAgentMap, a names array cached from it, and mqAgentsMap, which records the first Qmgr
 * list reported per agent until it is cleared. start() runs the purge loop on its own thread.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.dorratra.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MQMonitorAgents implements Runnable, MQDiscoveryDataConstants {
	
	private static Logger logger = Logger.getLogger(MQMonitorAgents.class);
	private static final String CLASS_NAME = "MQMonitorAgents.";
	/**
	 * Keyed by agent name; removeStaleMQMonitorAgentEntries replaces this whole map, so callers
	 * should not hold on to it.
	 */
	private Map<String, MQDiscoveryMQMonitorAgent> mqMonitorAgentMap = 
			Collections.synchronizedMap(new HashMap<String, MQDiscoveryMQMonitorAgent>());
	/**
	 * Snapshot of the map's keys; it changes only when refreshMQMonitorAgentNamesArray runs, so it
	 * can lag behind the map.
	 */
	private String[] mqMonitorAgentNames = null;
	private static MQMonitorAgents mqMonitorInstances = null;
	private volatile boolean agentsMoniotor=false;
	private Map<String, List> mqAgentsMap = new ConcurrentHashMap<String, List>();
	
	private MQMonitorAgents(){
		
	}
	
	/**
	 * This method is synchronized for the multiple users who want to access MQ 
	 * monitor agent.
	 * 
	 * @return
	 */
	public synchronized static MQMonitorAgents getInstance(){
		// The class lock makes the null check and the creation one step, so concurrent first
		// callers get the same instance.
		if(mqMonitorInstances==null)
			mqMonitorInstances = new MQMonitorAgents();
		return mqMonitorInstances;
	}
	
	/**
	 * This method updates the MQ monitor agent.
	 * 
	 * @param mqMonitorAgentName - MQMonitor agent name
	 * @param qmgrKeys - String  of MQ objects
	 * 		containing Queue manager information.
	 * @return boolean 
	 * 		return true 
	 * 			if qmgrKeys already exists in mqMonitorAgentMap
	 * 		return false 
	 * 			if qmgrKeys doesn't exist in mqMonitorAgentMap
	 */
	public synchronized boolean updateMQMonitorAgentQmgr(String mqMonitorAgentName, String qmgrKeys){
		final String METHOD_NAME = "updateMQMonitorAgentQmgr ";
		boolean qmgrkeysExists = false;
		MQDiscoveryMQMonitorAgent mqMoniotorObj = null;
		
		/*
		 * Check whether qmgrKeys is already known to any MQDiscoveryMQMonitorAgent
		 * object in mqMonitorAgentMap. If it isn't, add qmgrKeys to the object of
		 * mqMonitorAgentName, creating that object and putting it into the map
		 * first if it doesn't exist yet.
		 */
		
		for(String mqMonitorAgent: mqMonitorAgentMap.keySet()){
			// Scans every agent, not only mqMonitorAgentName, so a key that any agent already
			// holds counts as existing. For example, if agent A holds QM1, then a call with (B,
			// QM1) returns true and does not create B.
			mqMoniotorObj = mqMonitorAgentMap.get(mqMonitorAgent);
			List mqQmgrKeys = mqMoniotorObj.getMqMonitorQmgrList();
			
			if(mqQmgrKeys.contains(qmgrKeys)){
				qmgrkeysExists = true;
				break;
			}
		}
		if(!qmgrkeysExists){
			if(!mqMonitorAgentMap.containsKey(mqMonitorAgentName)){
				mqMoniotorObj = new MQDiscoveryMQMonitorAgent(mqMonitorAgentName);
				mqMoniotorObj.addQmgrToMqMonitorAgent(qmgrKeys);
				mqMonitorAgentMap.put(mqMonitorAgentName, mqMoniotorObj);
			}
			else {
				mqMoniotorObj = mqMonitorAgentMap.get(mqMonitorAgentName);
				mqMoniotorObj.addQmgrToMqMonitorAgent(qmgrKeys);
			}
		}
		else { 
			// The names array is refreshed only on this branch; adding a key above leaves
			// getMQMonitorAgentNames unchanged until another refreshing call.
			refreshMQMonitorAgentNamesArray();
			if(null != mqMonitorAgentNames){
				logger.debug(CLASS_NAME+METHOD_NAME+
						"Number of MQMonitor Agent's notificaiton received: "+
						mqMonitorAgentNames.length);
			}
		}
		return qmgrkeysExists;
	}

	public synchronized void addMQMonitorAgentName(String mqMonitorAgentName, List qmgrKeys){
		final String METHOD_NAME = "addMQMonitorAgentName ";
		MQDiscoveryMQMonitorAgent mqMoniotorObj = null;
		
		// An unknown name gets a new agent object holding the whole given list. A known name is
		// updated only when its list differs by equals, which for lists compares order as well as
		// elements.
		if(!mqMonitorAgentMap.containsKey(mqMonitorAgentName)){
			/* a new MQMonitor agent name is received: create its discovery object
			 * with the given Qmgr list and register it.
			 */
			mqMoniotorObj = new MQDiscoveryMQMonitorAgent(mqMonitorAgentName);
			mqMoniotorObj.setMqMonitorAgents(qmgrKeys);
			mqMonitorAgentMap.put(mqMonitorAgentName, mqMoniotorObj);
			setMqAgentsMap(mqMonitorAgentName, qmgrKeys);
		}
		else {
			mqMoniotorObj = mqMonitorAgentMap.get(mqMonitorAgentName);
			List<String> oldQmgrList = mqMoniotorObj.getMqMonitorQmgrList();
			if(!qmgrKeys.equals(oldQmgrList)){
				mqMoniotorObj.setMqMonitorAgents(qmgrKeys);
				// The arguments have static type List, so this call resolves to the List overload,
				// which needs an ArrayList at run time.
				getListDifference(qmgrKeys, oldQmgrList);
				setMqAgentsMap(mqMonitorAgentName, qmgrKeys);
			}
		}
		// Always refreshed here, so the names array matches the map after every add.
		refreshMQMonitorAgentNamesArray();
		logger.debug(CLASS_NAME+METHOD_NAME+
				"MQMonitor Agent's "+mqMonitorAgentName+" discovery process is running. ");
		logger.debug(CLASS_NAME+METHOD_NAME+
				"Total number of MQMonitor Agent's running discovery instances : "+
				mqMonitorAgentMap.size());
	}
	
	private List getListDifference(LinkedList newQmgrlist, LinkedList oldQmgrList) {
		LinkedList result = (LinkedList)newQmgrlist.clone();
		result.removeAll(oldQmgrList);
		return result;
	}
	
	/**
	 * Returns the elements of the new list that are absent from the old one, keeping order and
	 * duplicates; for example, [Q1,Q2,Q3] minus [Q2] gives [Q1,Q3]. newQmgrlist must really be an
	 * ArrayList, or the cast throws ClassCastException.
	 */
	private List getListDifference(List newQmgrlist, List oldQmgrList) {
		ArrayList result = (ArrayList)((ArrayList)newQmgrlist).clone();
		result.removeAll(oldQmgrList);
		return result;
	}
	
	public String[] getMQMonitorAgentNames(){
		return mqMonitorAgentNames;
	}
	
	public MQDiscoveryMQMonitorAgent getMQMonitorAgentList(String mqMonitorAgentName){
		return mqMonitorAgentMap.get(mqMonitorAgentName);
	}
	
	public void run() {
		while(true){
			try {
			    // 1*24*60*60*1000 = 86,400,000 ms, one day, the same age limit the purge uses. An
			    // interrupt only cuts the sleep short and leads to an early purge.
			    Thread.sleep(1 * 24 * 60 * 60 * 1000);	
			} catch (InterruptedException e) { /* can be ignored */ }
			removeStaleMQMonitorAgentEntries();
		}
	}
	
	/**
	 * Remove Stale entries from MQ monitor agent map.
	 */
	public synchronized void removeStaleMQMonitorAgentEntries() {
		final String METHOD_NAME = "removeStaleMQMonitorAgentEntries ";
		Collection c = mqMonitorAgentMap.values();
		Iterator itr = c.iterator();
		HashMap m = new HashMap();
		long currentTimestamp = System.currentTimeMillis();
		while (itr.hasNext()) {
			MQDiscoveryMQMonitorAgent agentObj = (MQDiscoveryMQMonitorAgent) itr.next();
			long lastUpdatedOn = agentObj.getTimestamp();
			// An agent is stale when more than 86,400,000 ms (24 hours) have passed since its last
			// timestamp. Stale agents are skipped, and only fresh ones are copied into the new
			// map.
			if(currentTimestamp - lastUpdatedOn > 86400000L) {
				logger.info("MQMonitorAgents.removeStaleMQMonitorAgentEntries" +
						" Removing MQMonitor agent: "+ agentObj.getAgentName() +
						" from list since its expiry of message is not received since" +
						" " + 86400000 + " hours. Possibly the MQMonitor agent is either renamed or is removed " +
						" from the system.");
						continue;
			}
			m.put(agentObj.getAgentName(), agentObj);
		}
		// Swaps in the rebuilt map, then re-derives the names array so the two agree.
		mqMonitorAgentMap = m;
		refreshMQMonitorAgentNamesArray();
	}
	
	private void refreshMQMonitorAgentNamesArray(){
		Set agentNamesSet = mqMonitorAgentMap.keySet();
		mqMonitorAgentNames = (String[])agentNamesSet.
					toArray(new String[mqMonitorAgentMap.size()]);
	}

	public boolean isAgentsMoniotor() {
		return agentsMoniotor;
	}

	public void setAgentsMoniotor(boolean agentsMoniotor) {
		this.agentsMoniotor = agentsMoniotor;
	}
	
	/**
	 * Runs the run() of the instance passed in, not necessarily this one, on a new thread named
	 * MQMoniotorAgentsThread.
	 */
	public void start(MQMonitorAgents mqMonitor){
		agentsMoniotor=true;
		Thread t = new Thread(mqMonitor, "MQMoniotorAgentsThread");
		t.start();
	}
	public boolean mqMonitorAgentMapContains(String key){
		return mqMonitorAgentMap.containsKey(key);
	}

	public Map<String, List> getMqAgentsMap() {
		return mqAgentsMap;
	}

	public void clearMqAgentsMap() {
		mqAgentsMap.clear();
	}
	
	public void setMqAgentsMap(String agentName,
			List<String> mqAgentQmgrListToReport) {
		
		List<String> mqAgentQmgrList;
		// Stores a copy, so later changes to the caller's list do not reach mqAgentsMap.
		mqAgentQmgrList = new ArrayList<String>(mqAgentQmgrListToReport);
		// Both branches put only when the agent has no entry yet, so the first list reported for
		// an agent stays until clearMqAgentsMap is called.
		if(null != mqAgentsMap && mqAgentsMap.size() > 0){
			if(!mqAgentsMap.containsKey(agentName)){
				mqAgentsMap.put(agentName, mqAgentQmgrList);
			}
		}
		else{
			mqAgentsMap.put(agentName, mqAgentQmgrList);
		}
	}
}
