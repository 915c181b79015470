package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.ConfigurationInstance;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQMonitor;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.MQUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class manages the connections to the monitored queue managers.
 * Facilitates for creating and closing connections but does so in a thread-safe manner. 
 */

public class MQQMConnectionManager {

	private static Logger logger = Logger.getLogger(MQQMConnectionManager.class);
	private static final String CLASS_NAME = "MQQMConnectionManager.";
	
	//Map which holds the queue managers to which the connection will be made
	//Any update/read to the qMgrMap object must be done by a synchronized block
	private static Map<String, MQQueueManager> qMgrMap = Collections.synchronizedMap(new HashMap<String, MQQueueManager>());

	/**
	 * Returns a read-only view that is not a copy, so it reflects later changes to the map.
	 * Iterating over it still needs a lock on qMgrMap.
	 */
	public static Map<String, MQQueueManager> getQManagers(){
		return Collections.unmodifiableMap(qMgrMap);
	}

	/**
	 * Counts each connection once, though it is stored under its configured and its real name,
	 * and leaves out the closed ones that entries under a real name can still hold.
	 */
	public static synchronized int numberOfQueueManagers() {
		Set<MQQueueManager> connected = new HashSet<MQQueueManager>();
		for (MQQueueManager qm : qMgrMap.values()) {
			if (qm.isConnected()) {
				connected.add(qm);
			}
		}
		return connected.size();
	}
	
	public static synchronized void addQManager(String qmName, String hostName, MQQueueManager qm){
		// The key is "name|host". The same connection may be stored twice, once under the
		// configured name and once under the real name.
		qMgrMap.put(qmName + "|" + hostName, qm);
	}

	/**
	 * Returns the connection object for the given queue manager-host combination if it exists and is still connected, else it returns null
	 * @param qmName - Queue Manager Name
	 * @param hostName - Host Name
	 * @return MQQueueManager - An mq queue manager connection object
	 */
	public static synchronized MQQueueManager getQManager(String qmName, String hostName){
		// A cached connection counts only if it is both connected and open; anything else is
		// dropped from the map.
		MQQueueManager mqQueueManager = qMgrMap.get(qmName + "|" + hostName);
		if(mqQueueManager != null && mqQueueManager.isConnected() && mqQueueManager.isOpen()) {
			return mqQueueManager;
		}
		else {
			// queue manager has probably been disconnected, so remove it from internal space
			removeQManager(qmName, hostName);
			return null;
		}
	}

	/**
	 * Disconnects the connection held for the given queue manager-host combination and removes it from the map.
	 * @param qmName - Queue Manager Name
	 * @param hostName - Host Name
	 */
	public static synchronized void removeQManager(String qmName, String hostName){
		MQQueueManager mqQueueManager = qMgrMap.get(qmName + "|" + hostName);
		// The connection is disconnected before its entry is removed. A missing key gives null,
		// which mqDisconnect ignores.
		mqDisconnect (mqQueueManager);
		qMgrMap.remove(qmName + "|" + hostName);
	}

	/**
	 * This is used for creating an mq queue manager connection object for the give configuration instance.
	 * @param configInstance - Configuration instance for which connection object is to be created 
	 * @return MQQueueManager - A connection object for the given configuration instance
	 */
	public static synchronized MQQueueManager mqConnect(ConfigurationInstance configInstance) {
		return mqConnect (configInstance, true); 
	}

	/**
	 * This is used for creating an mq queue manager connection object for the give configuration instance. It has an option of making the new connection object entry in the queue manager map
	 * used for holding the connection objects.
	 * @param configInstance - Configuration instance for which connection object is to be created
	 * @param useCache - Whether to use the queue manager map holding the connection objects or not
	 * @return MQQueueManager - A connection object for the given configuration instance
	 */

	public static synchronized MQQueueManager mqConnect(ConfigurationInstance configInstance, boolean useCache) {
		String METHOD_NAME = "mqConnect(ConfigurationInstance, boolean) ";
		MQQueueManager newMQQueueManager = null;
		MQQueueManager cacheMQQueueManager = null;
		// Setting this static to null disables MQ client exception logging for the whole JVM, not
		// only for this call.
		MQException.log = null;
		String realQmgrName = configInstance.getRealQueueManagerName();
		String qmgrName = configInstance.getConfiguredQueueManagerName();
		String hostName = configInstance.getHost();
		String chlName = configInstance.getPCFRequestChannelName();
		int port = configInstance.getPort();
		String ssl = configInstance.getSsl();
		String cipher = configInstance.getCipher();
		int characterSet = configInstance.getCharacterSet();

		// This lookup also drops a stale entry, even when useCache is false.
		cacheMQQueueManager = getQManager(qmgrName, hostName);
		if ((cacheMQQueueManager == null) || (useCache == false)) {
			Hashtable<String, Object> mqProps = new Hashtable<String, Object>();
			// A blank host falls back to localhost and a negative port to 1414. Port 0 is kept as
			// given.
			mqProps.put("hostname", ((hostName!=null) && (hostName.trim().length() != 0)) ? hostName : "localhost");
			mqProps.put("port", new Integer ((port >= 0) ? port : 1414));
			mqProps.put("channel", ((chlName!=null) && (chlName.trim().length() != 0)) ? chlName : "SYSTEM.AUTO.SVRCONN");
			mqProps.put("transport", "MQSeries Client");
			// ssl must not be null here, or this throws NullPointerException.
			if (ssl.equalsIgnoreCase("enable")) {
				if (!"".equals(cipher)) {
					if (MQConstants.cipherMap.get(cipher) != null) {
						mqProps.put("SSL Cipher Suite", MQConstants.cipherMap.get(cipher));
					}
					else {
						// An unknown cipher name gives no connection rather than one without SSL.
						logger.warn (CLASS_NAME + METHOD_NAME + "Incorrect cipherSpec for configuration instance " + qmgrName + "|" + hostName);
						return null;
					}
				}
				else {
					logger.warn (CLASS_NAME + METHOD_NAME + "SSL property is enabled but cipherspec property is missing for configuration instance " + qmgrName + "|" + hostName);
					return null;
				}
			}

			// -1 means no CCSID was configured, so the client default is used.
			if(characterSet != -1) {
				mqProps.put("CCSID", new Integer (characterSet));
			}
			try {
				if (useCache == false){
					// With useCache false, two connections are opened: this one is returned and
					// the cached one below is kept in the map.
					newMQQueueManager = new MQQueueManager("",mqProps);
				}
				// Stale entries under both names are cleared, and disconnected, before the new
				// cached connection is registered.
				removeQManager(qmgrName, hostName);
				// The queue manager, if it had been connected earlier by a different queue manager name
				removeQManager(realQmgrName, hostName);
				
				// this is the instance which is usually returned by the method
				cacheMQQueueManager = new MQQueueManager("",mqProps);
				addQManager(qmgrName, hostName, cacheMQQueueManager);

				// Get the real queue manager name and populate the relevant structures using that
				realQmgrName = cacheMQQueueManager.getAttributeString(CMQC.MQCA_Q_MGR_NAME, CMQC.MQ_Q_MGR_NAME_LENGTH).trim();
				if ((realQmgrName != null) && (realQmgrName.trim().length() != 0)) {
					addQManager(realQmgrName, hostName, cacheMQQueueManager);
					configInstance.setRealQueueManagerName (realQmgrName);
					MQMonitor.realQMInstancesMap.put(realQmgrName + "|" + hostName, configInstance);
					logger.debug (CLASS_NAME + METHOD_NAME + "Successful connection to Configuration Instance: " + qmgrName + "|" + hostName);
				}
			}
			catch (MQException mqe) {
				// Any partial state is undone so the map never keeps a failed connection.
				removeQManager(qmgrName, hostName);
				// The queue manager, if it had been connected earlier by a different queue manager name. Also try removing by realName
				removeQManager(realQmgrName, hostName);
				mqDisconnect(newMQQueueManager);
				newMQQueueManager = null;
				cacheMQQueueManager = null;
				
				//If a channel name was configured, just log the failure.
				//Otherwise the connection through "SYSTEM.AUTO.SVRCONN" failed, so retry with the default channel "SYSTEM.DEF.SVRCONN".
				if (chlName != null && chlName.trim().length() != 0) {
					logger.warn(CLASS_NAME + METHOD_NAME + "An MQException has occured. Reason Code: " + mqe.reasonCode + " " + MQUtilities.getReasonName(mqe.reasonCode) + " while trying to connect to configuration instance " + qmgrName + "|" + hostName);
					logger.debug (CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
				} else {
					logger.debug(CLASS_NAME + METHOD_NAME + "Could not connect to Configuration Instance " + qmgrName + " using channel: " + "SYSTEM.AUTO.SVRCONN" + " Will try to connect using channel: " + "SYSTEM.DEF.SVRCONN");
					try {
						// this is the instance which is usually returned by the method
						mqProps.put("channel", "SYSTEM.DEF.SVRCONN");	
						if (useCache == false){
							newMQQueueManager = new MQQueueManager("",mqProps);
						}
						cacheMQQueueManager = new MQQueueManager("",mqProps);
						addQManager(qmgrName, hostName, cacheMQQueueManager);
						// Get the real queue manager name and populate the relevant structures using that
						realQmgrName = cacheMQQueueManager.getAttributeString(CMQC.MQCA_Q_MGR_NAME, CMQC.MQ_Q_MGR_NAME_LENGTH).trim();
						if ((realQmgrName != null) && (realQmgrName.trim().length() != 0)) {
							addQManager(realQmgrName, hostName, cacheMQQueueManager);
							configInstance.setRealQueueManagerName (realQmgrName);
							MQMonitor.realQMInstancesMap.put(realQmgrName + "|" + hostName, configInstance);
							logger.debug (CLASS_NAME + METHOD_NAME + "Successful connection to Configuration Instance: " + qmgrName + "|" + hostName);
						}
					}
					catch (MQException mqe1) {
						logger.warn(CLASS_NAME + METHOD_NAME + "An MQException has occured. Reason Code: " + mqe1.reasonCode + " " + MQUtilities.getReasonName(mqe1.reasonCode) + " while trying to connect to configuration instance " + qmgrName + "|" + hostName);
						logger.debug (CLASS_NAME + METHOD_NAME + mqe1.getMessage(), mqe1);
						removeQManager(qmgrName, hostName);
						// The queue manager, if it had been connected earlier by a different queue manager name. Also try removing by realName
						removeQManager(realQmgrName, hostName);
						mqDisconnect(newMQQueueManager);
						newMQQueueManager = null;
						cacheMQQueueManager = null;
					}
				}
			}
		}
		// Returns null if every attempt failed. With useCache true, an existing live cached
		// connection is returned without reconnecting.
		if (useCache == true) 
			return cacheMQQueueManager;
		else
			return newMQQueueManager;
	}

	//Disconnect from all the queue managers to which connection was made
	public static synchronized void mqDisconnectAll() {
		String METHOD_NAME = "mqDisconnectAll ";
		Set<String> keys;
		try {
			keys = qMgrMap.keySet();
			Iterator<String> keyIterator = keys.iterator();
			MQQueueManager qm;
			// The first MQException leaves the loop, so the remaining connections stay open and
			// the map is not cleared.
			while(keyIterator.hasNext()){
				qm = qMgrMap.get(keyIterator.next());
				if(qm != null){
					qm.disconnect();	
					qm.close();
					qm = null; 
				}
			}
			qMgrMap.clear();
		} 
		catch (MQException mqe) {
			logger.warn(CLASS_NAME + METHOD_NAME + "An MQException has occured. Reason Code: " + mqe.reasonCode + " " + MQUtilities.getReasonName(mqe.reasonCode));
			logger.debug (CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
		}
	}

	//disconnect the given MQQueueManager
	public static synchronized void mqDisconnect (MQQueueManager mqQueueManager) {
		String METHOD_NAME = "mqDisconnect ";
		try {
			if (mqQueueManager != null) {
				mqQueueManager.disconnect();
				mqQueueManager.close();				
				// This clears only the local parameter; the caller's reference, and any map entry,
				// still point to the closed connection.
				mqQueueManager = null;
			}
		} 
		catch (MQException mqe) {
			logger.warn(CLASS_NAME + METHOD_NAME + "An MQException has occured. Reason Code: " + mqe.reasonCode + " " + MQUtilities.getReasonName(mqe.reasonCode));
			logger.debug (CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
		}
	}
}
