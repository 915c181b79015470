package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

import com.dorratra.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MQClientAgentsHolder implements Runnable, HandshakeConstants
{
	private static Logger logger = Logger.getLogger(MQClientAgentsHolder.class);
	private static final String CLASS_NAME = "MQClientAgentsHolder.";
	
	// map of MQClient agent name to its handshake entry
	private HashMap mqClientAgentMap = null;
	
	// variable to hold the names of mqclient agents
	private String[] mqClientAgentNames = null;
	
	// instance variable to the class..
	private static MQClientAgentsHolder mqClients = null;
	
	private MQClientAgentsHolder()
	{
		mqClientAgentMap = new HashMap();
	}
	
	/**
	 * The first call also starts the housekeeping thread, so only one such thread exists.
	 */
	public synchronized static MQClientAgentsHolder getInstance()
	{
		if( mqClients == null)
		{
			mqClients = new MQClientAgentsHolder();
			
			// start the housekeeping thread to remove
			// MQClient agents which are not actively sending
			// keep alive messages in every 24 hrs...
			Thread t = new Thread(mqClients,"MQClientAgentsHousekeepingThread");
			t.start();
		}
		
		return mqClients;
	}
	
	/**
	 * A name already present is replaced by a new entry, which counts as a fresh keepalive for
	 * that agent.
	 */
	public synchronized void addMQClientAgentName(
		String mqClientAgentName)
	{
		String METHOD_NAME = "addMQClientAgentName ";
		
			// create the value for this map entry and
			// add to the list..
			HandshakeMQClientAgent mqClientObj = new HandshakeMQClientAgent(mqClientAgentName);
			mqClientAgentMap.put(mqClientAgentName,mqClientObj);
			
			// refresh the list of names...
			refreshMQClientAgentNamesArray();
			
			logger.debug(
				CLASS_NAME + METHOD_NAME + 
				"Number of MQClient Agent's notificaiton received: " + 
				mqClientAgentNames.length);
	}
	
	/**
	 * Not synchronized; readers get the array that was current when they read it, as refresh
	 * builds a new array rather than changing the old one.
	 */
	public String[] getMQClientAgentNames()
	{
		return mqClientAgentNames;
	}
	
	// run() is meant for triggering the housekeeping thread
	// which cleans up the MQClient agent names once in every
	// 24 hours
	public void run() 
	{
		while(true)
		{
			try
			{
				// The check runs once a day, so an entry may stay up to about 48 hours after its
				// last keepalive.
				Thread.sleep(86400000L);
			}
			catch(InterruptedException iex)
			{
				// an interrupted sleep just runs the housekeeping early
			}
			
			// trigger house-keeping thread and go to sleep
			removeStaleMQClientAgentEntries();
		}
	}
	
	public synchronized void removeStaleMQClientAgentEntries()
	{
		String METHOD_NAME = "removeStaleMQClientAgentEntries ";
		
		// get the list of values.
		Collection c = mqClientAgentMap.values();
		
		// iterate thru the list of values using Iterator.
		Iterator itr = c.iterator();
		
		// hold values in another HashMap to reconstruct
		HashMap m = new HashMap();
		
		// get the current time from JVM.
		long currentTimestamp = System.currentTimeMillis();
		
		// Entries quiet for more than 86400000 ms (24 hours) are dropped by building a new map,
		// not by removing while iterating.
		while(itr.hasNext())
		{
			// get the instance of values.
			HandshakeMQClientAgent agentObj = (HandshakeMQClientAgent)itr.next();
			
			// get the last updated timestamp
			long lastUpdatedOn = agentObj.getTimestamp();
			
			// here comes checking logic for removal of
			// MQClient agent names from list...
			// get the diff of current and last updated timestamp (24 hours max)...
			if((currentTimestamp - lastUpdatedOn) > 86400000L)
			{
				// log it in some level and do nothing rather than adding to
				// the copy hash map and substituting the
				// actual hash map...
				logger.info(	
					CLASS_NAME + METHOD_NAME +
					"Removing MQClient agent: " + 
					agentObj.getAgentName() + 
					" from list since its keepalive of message" +
					" is not received since " +
					24 + 
					" hours. Possibly the MQClient agent is either renamed or is removed " +  
					" from the system."
				);
			}
			else
			{
				// add this instance to new map that is to be substituted
				// specifying the agent name as key...
				m.put(agentObj.getAgentName(),agentObj);
			}
		}
		
		// after removing the stale entries which are not being updated
		// keep the new hash map as the main hash map.
		mqClientAgentMap = m;
		
		// recreate the key names into its instance variable...
		refreshMQClientAgentNamesArray();	
	}
	
	/**
	 * Callers must hold the lock; it rebuilds the array from the map keys so readers see a
	 * snapshot.
	 */
	private void refreshMQClientAgentNamesArray()
	{
		// refresh the list of names...
		Set agentNamesSet = mqClientAgentMap.keySet();
		
	    mqClientAgentNames = 
			(String[]) agentNamesSet.toArray(new String[mqClientAgentMap.size()]);
	}
}
