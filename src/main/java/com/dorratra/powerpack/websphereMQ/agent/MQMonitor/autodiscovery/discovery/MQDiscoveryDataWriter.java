package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility.QMDiscoverUtil;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

import java.util.ArrayList;

/**
 * This class contains the logic for writing the discovered queues to the Queue 
 * Manager
 */
public class MQDiscoveryDataWriter extends Thread implements MQDiscoveryDataConstants {

	private static Logger logger = Logger.getLogger(MQDiscoveryDataWriter.class);
	private static final String CLASS_NAME = "MQDiscoveryDataWriter.";
	private static String queuename = TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE;

	/**
	 * The queue is opened for output and inquire only; no input option is set, so this handle can
	 * put but not get.
	 */
	private static int OPEN_WRITE_OPTIONS = MQC.MQOO_OUTPUT
			| MQC.MQOO_FAIL_IF_QUIESCING | MQC.MQOO_INQUIRE;
	private MQQueue writeQueue = null;
	private String agentName = null;
	/**
	 * One writer per JVM: later getInstance calls return this object and ignore their agentName
	 * and threadname arguments.
	 */
	private static MQDiscoveryDataWriter instance = null;
	private static String messageForMQMonitor = "NOT_ALL_QM_MONITORED";
	private MQDiscoveryPacket discoveredQMMsg = null;

	/**
	 * Set once the first successful sync has woken waiters on MQDiscoveryLock.LOCKOBJECT, so
	 * notifyAll runs once per reset rather than on every cycle.
	 */
	private volatile boolean agentsLockNotification  = false;

	/** construction of this writer class using singleton pattern */
	private MQDiscoveryDataWriter(String agentName, String threadname) {
		super(threadname);
		this.agentName = agentName;
		discoveredQMMsg = MQDiscoveryPacket.getInstance(agentName);
	}

	/** getting singleton instance of this class */
	public synchronized static MQDiscoveryDataWriter getInstance(
			String agentName, String threadname) {
		if (instance == null) {
			instance = new MQDiscoveryDataWriter(agentName, threadname);
		}
		return instance;
	}

	/** setting a message for the monitoring agents */
	public synchronized void setMessageForMQClients(String msg) {
		messageForMQMonitor = msg;
		// whatever agents configured for this agent will be notified when this
		// object invoked.
		writeMessageToMQMonitorAgents();
	}

	/**
	 * Starting the auto discovery writer thread. This thread connects to the
	 * configured queue manager to get the discovered information. And writes 
	 * to the agents configured for this queue manager as part of the message. 
	 */
	public void run() {
		// respective method name for error logging purpose
		final String METHOD_NAME = "run ";

		logger.info(CLASS_NAME
				+ METHOD_NAME
				+ "Started the auto discovery writer thread ");
		MQQueueManager discoveryQM = null;
		// Clearing MQException.log stops the MQ classes from writing their own exception output;
		// errors are reported only through this logger.
		MQException.log = null;

		//Main Loop for writing the discovered queue managers.
		do {
			// close the existing queue manager connection if any issues
			if (discoveryQM != null) {
				try {
					logger.debug(CLASS_NAME
							+ METHOD_NAME
							+ "Closing old mq discovery queuemanager connection for writer");
					discoveryQM.disconnect();
					discoveryQM.close();
				} catch (MQException ex2) {
					// ignore
				}
			}
			
			// get the queue manager obj
			discoveryQM = MQDiscoveryQM.establishAutoDiscoverQM();
			if (discoveryQM != null) {
				
				//get the queue handle for further opeartion like put or get message from queue
				boolean successfulQueueConn = createQueueHandle(discoveryQM);
				if (successfulQueueConn) {
					MQDiscoveryDataReader mqDiscoverDataReader = MQDiscoveryDataReader.getInstance(
							agentName, null, this);
					//loop for syncing the discovered information
					do {
						boolean agentsUpdated = false;
						try {
							//syncing MQMOnitor Agents names 
							//with the Discovered Qmgr list
							//if there's any change in the Qmgr list
							//for particular MQMOnitor agent
							agentsUpdated = mqDiscoverDataReader.syncDiscoveredQMMessage();							
						} catch (NullPointerException npe) {
							logger.debug(CLASS_NAME
									+ METHOD_NAME
									+ "The queue connection to queue:"
									+ queuename
									+ " for reading discovered queue manager message is not yet available. "
									+ agentName
									+ ". It can be possible,Other MQMonitor Instance may monitor same Queue Manager"
									+ "about the status");
						}
						
						//to Notify the Lock object watching 
						//for the availability of the updated
						//MQMonitorAgents List
						if (!agentsLockNotification && agentsUpdated) {
							agentsLockNotification = true;
							synchronized (MQDiscoveryLock.LOCKOBJECT) {
								MQDiscoveryLock.LOCKOBJECT.notifyAll();
							}
						}
						
						//if agents are not updated with the latest information from the QMgr  
						//it has to reconnect to QMgr, or restart 
						if(!agentsUpdated){
							if (writeQueue != null) {
								try {
									writeQueue.close();
								} catch (MQException ex2) {
									// ignore
								}
							}
							break;
						}
						
						//If Agents are refreshed with the latest MQ Discovery data
						//in the queue then sending the MQMOnitorAgentName 
						//vs QManagers list to the queue of Qmanagers
						if (agentsUpdated) {
							//Write a discovered queue manager message to the
							//client writer queue
							boolean done = writeMessageToMQMonitorAgents();
							if (done) {
								try {
									sleep(TraceProperties.DISCOVERY_WRITER_INTERVAL_VALUE);
								} catch (InterruptedException ex1) {
									logger
											.debug(CLASS_NAME
													+ METHOD_NAME
													+ "MQ Discovery writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
								}
							}else{
								if (writeQueue != null) {
									try {
										writeQueue.close();
									} catch (MQException ex2) {
										// ignore
									}
								}
								break;
							}
						}
					} while (true);
				} else {
					logger
							.error(CLASS_NAME
									+ METHOD_NAME
									+ "Problem in getting queue connection for writing to discovery queue: "
									+ TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE
									+ " but, queue manager connection was fine. "
									+ "Check if the queue exist in the queuemanager or queuename given "
									+ "in the property files is correct. "
									+ " Going to sleep for "
									+ 120000
									+ " milliseconds before trying again.");

					//to avoid CPU load some sleep required before trying to reconnect
					try {
						// The queue manager connected but the queue could not be opened; waiting
						// two minutes keeps a missing queue from spinning the CPU.
						sleep(120000L);
					} catch (InterruptedException ex1) {
						logger
								.debug(CLASS_NAME
										+ METHOD_NAME
										+ "MQ Discovery writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
					}
				}
			}
		} while (true);
	}

	/**
	 * creating connection/handle for the queue in the queue manager
	 * 
	 * @param discoveryQM
	 *            the queue manager in which the queue is configured for
	 *            discovery
	 * @return true if no exception creating the queue connection else returns
	 *         false
	 */
	private synchronized boolean createQueueHandle(MQQueueManager discoveryQM) {
		final String METHOD_NAME = "createQueueHandle ";

		try {
			writeQueue = discoveryQM.accessQueue(queuename,
					OPEN_WRITE_OPTIONS);
			logger.info(CLASS_NAME + METHOD_NAME
					+ "Successful write connection to queue: " + queuename
					+ " for discovery");
			return true;
		} catch (MQException e) {
			logger.error(CLASS_NAME
					+ METHOD_NAME
					+ "Problem in creating write connection to queue: "
					+ queuename
					+ " for discovery. Check if this queue exist at the given queue manager."
					+ e.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME, e);
			return false;
		}
	}

	/**
	 * getting the Monitoring agent(s) list configured for this queuemanager and
	 * writing to the discovery queue
	 * 
	 * @return true if no exception writing to the queue else returns false
	 */
	public synchronized boolean writeMessageToMQMonitorAgents() {
		final String METHOD_NAME = "writeMessageToMQMonitorAgents ";

		try {
			//get the instance of the MQMonitorAgents 
			MQMonitorAgents mqMonitorAgents = MQMonitorAgents.getInstance();
			//check if the MQMonitorAgents are initalized or not
			boolean agentDataCollectorStarted = mqMonitorAgents.isAgentsMoniotor();
			if (!agentDataCollectorStarted) {
				// The agent list collector is started lazily the first time a message is written.
				mqMonitorAgents.start(mqMonitorAgents);
			} 
			
			//gets the MQMonitor Agent obj using MQMonitor agent name
			MQDiscoveryMQMonitorAgent mqDiscoveryMQMonior = mqMonitorAgents
					.getMQMonitorAgentList(agentName);

			if (null != mqDiscoveryMQMonior) {
				//Gets the qmanagers keys for a particular MQMonitor Agent
				ArrayList qmgrKeysList = (ArrayList) mqDiscoveryMQMonior
						.getMqMonitorQmgrList();
				//converts arraylist of strings to a String
				messageForMQMonitor = QMDiscoverUtil.convertToString(
						qmgrKeysList, ",");

				// creates the message for putting to
				// queuemanager
				MQMessage message = discoveredQMMsg.createMessageForMQMonitorAgent(agentName,
						messageForMQMonitor);

				logger
						.debug(CLASS_NAME
								+ METHOD_NAME
								+ "Putting discovered Queue Mannager message to discovery Queue with message: "
								+ messageForMQMonitor);

				//Gets the Put Message Option template
				MQPutMessageOptions pmo = getPMO();

				//writes the message to the queue using put operation
				writeQueue.put(message, pmo);
				logger
						.debug(CLASS_NAME
								+ METHOD_NAME
								+ "After Putting discovery message to discovery Queue with message: "
								+ messageForMQMonitor);
			}
			return true;
		} catch (MQException e) {
			// Completion code 2 with reason 2051 means the queue is put-inhibited; it gets its own
			// message because the fix is a queue setting.
			if (e.completionCode == MQCC_FAILED && e.reasonCode == MQRC_PUT_INHIBITED) {
				logger
						.error(CLASS_NAME
								+ METHOD_NAME
								+ "Autodiscovery queue "
								+ TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE
								+ " is put inhibited. Not able to write the discovery message."
								+ " Ensure that the queue attribute 'Put Messages' is set to value 'Allowed'. ");
			} else {
				logger
						.error(CLASS_NAME
								+ METHOD_NAME
								+ "Problem in writing to queue: "
								+ queuename
								+ " for discovery. "
								+ e.getMessage());
			}
			logger.debug(CLASS_NAME + METHOD_NAME, e);
			return false;
		}
	}

	/***************************************************************************
	 * Method getGroupID.
	 * <p>
	 * 
	 * @return groupID.
	 **************************************************************************/
	private byte[] getGroupID() {
		return "MQMonitorGrp-0".getBytes();
	}

	/***************************************************************************
	 * Method getMatchGMO.
	 * <p>
	 * 
	 * @return gmo.
	 **************************************************************************/
	private MQGetMessageOptions getMatchGMO() {
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.options = MQC.MQGMO_NO_WAIT;
		return gmo;
	}

	/***************************************************************************
	 * Method getPMO.
	 * <p>
	 * 
	 * @return pmo.
	 **************************************************************************/
	private MQPutMessageOptions getPMO() {
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		return pmo;
	}

	/**
	 * @return Returns the agentsLockNotification.
	 */
	public boolean isAgentsRefresed() {
		return agentsLockNotification;
	}

	/**
	 * @param agentsRefresed The agentsLockNotification to set.
	 */
	public void setAgentsRefresed(boolean agentsRefresed) {
		this.agentsLockNotification = agentsRefresed;
	}

}
