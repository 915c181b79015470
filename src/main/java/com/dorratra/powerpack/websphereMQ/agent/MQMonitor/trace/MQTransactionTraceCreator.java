package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.ibm.mq.MQQueueManager;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.ConfigurationInstance;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds transaction component data for MQ message hops and holds the shared polling state that
 * QueueBrowserThread drains. Both pollingMessageIDs and messageTransactionData are keyed by
 * "messageIDObject|queueName" and must be changed together under the class lock.
 */
public final class MQTransactionTraceCreator {
	private static Logger logger = Logger.getLogger(MQTransactionTraceCreator.class);
	private static final String CLASS_NAME = "MQTransactionTraceCreator.";
	
    private static final String PIPE = "|";
    private static final String UNDERSCORE = "_";
	private static final String CorIDValue = "IScopeMQID";
	private static final String MQ_OPERATION ="MQ Operation";
	private static final String TARGET_QM ="MQ Target Queue Manager";
	private static final String TARGET_Q ="MQ Target Queue";
	private static final String SOURCE_QM ="MQ Source Queue Manager";
	private static final String CHANNEL_TYPE ="MQ Channel Type";
	private static final String CHANNEL_NAME ="MQ Channel Name";	
	private static final String Q_TYPE = "MQ Queue Type";
	private static final String MESSAGE_STATUS = "MQ Message Status";
	private static final String QUEUE_NAME = "MQ Queue Name";
	private static final String GET_QUEUE_RESIDENCY_TIME ="MQ Queue Residency Time";
	private static final String PUT_QUEUE_RESIDENCY_TIME ="MQ Queue Residency Time(~)";
	private static final String MESSAGE_EXPIRY_TIME ="MQ Message Expiry Time";
	private static final int Q_STAY_TIME = 1;
	
	// messageIDs that to be completed traces and send to Investigator
	protected static final List<String> pollingMessageIDs = Collections.synchronizedList(new ArrayList<String>());
	
	// Mapping of messageID to the transaction trace VO. Will be updated accordingly (status information
	// and number of polling attempts) with the entries in every polling cycle. 
	protected static final Map<String, ActivityTransactionTraceVO> messageTransactionData = Collections.synchronizedMap(new HashMap<String, ActivityTransactionTraceVO>());
	
	protected static final QueueBrowserUtil qBrowser = new QueueBrowserUtil();

	/**
	 * LOCAL queue messages go to the polling list when polling is enabled. Everything else is
	 * either held for full trace collection or turned straight into a transaction event. Errors
	 * are logged and swallowed so the caller keeps running.
	 */
	public static void createTransactionTrace(ActivityTransactionTraceVO ttData) {
		String METHOD_NAME = "createTransactionTrace ";
		TransactionComponentData tcData = null;
		
		// if ActivityTransactionTraceVO is null, there is nothing to do
		if (ttData == null) {
			return;
		}
    	
    	try {
    		if ("true".equalsIgnoreCase(TraceProperties.POLLING_ENABLED_VALUE) && "LOCAL".equalsIgnoreCase(ttData.getQueueType()) ) {
    		    // polling is enabled for a LOCAL queue, get the message status
    			// empty message IDs and system queues are ignored
				if (!"000000000000000000000000000000000000000000000000".equals(ttData.getMessageID()) 
						&& !ttData.getQName().startsWith("SYSTEM.") ) {
					// The same lock is taken by QueueBrowserThread when it removes finished
					// entries, so a key is never left in one collection without the other.
					synchronized (MQTransactionTraceCreator.class) {
					// Add message ID and Q Name to polling Lists.
					pollingMessageIDs.add(ttData.getMessageIDObject() + PIPE + ttData.getQName());
					messageTransactionData.put(ttData.getMessageIDObject() + PIPE + ttData.getQName(), ttData);
						
	    			// if the polling thread is in sleep mode then inform it that a new message
					// has to be queue browsed
	    			QueueBrowserThread.pollingQueueMonitor.releaseMonitor();
					}
	    		}
    		} else {
	    		// Dead letter queue messages get a configured stay time in seconds, converted to
	    		// milliseconds here, along with status code 2.
	    		if ("LOCAL (DLQ)".equals(ttData.getQueueType())) {
	    			ttData.setStayTime(TraceProperties.DLQ_FLAG_TIME_VALUE * 1000L);
	    			ttData.setMessageStatusCode(ActivityReportConstants.MSG_STATUS_IN_DLQ);
	    		}
	    		
	    		// If the transaction hold duration is not 0 and it is not a dummy message, hold the trace
	    		if (TraceProperties.TRACE_HOLD_MAXDURATION_VALUE > 0 && !ttData.isDummyMessage()) {
	    			// If we have to wait for the entire trace data to be collected
	    			ActivityReportTracer.getInstance().collectActivityTrace(ttData);
	    		} else {
	    			// Create transaction trace data
	    			tcData = createARTransactionComponentData(ttData, null);
	    			// set the flag to indicate that the full trace is collected
	    			ttData.setIsAllTCDataCollected(true);

	    			ActivityReportTracer.addTransactionEvent(tcData);
	    		}
			}
    	} catch (Throwable e) {
			logger.warn(CLASS_NAME + METHOD_NAME + e.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);
    	}
	}
	
	/**
	 * Nests the hops into a chain in which each hop's component data becomes the child of the next
	 * one. The last list element is built first, so the first element ends up outermost under the
	 * parent. A null list gives null, an empty list gives null, and a single hop is returned
	 * without a parent.
	 */
	public static TransactionComponentData createARTransactionComponentDataVertical(List<ActivityTransactionTraceVO> arTTVOList) {
		String METHOD_NAME = "createARTransactionComponentDataVertical(List) ";
		if (arTTVOList == null) {
			return null;
		}
			
		TransactionComponentData tcData = null;
		String mqMessageID = null;
		String mqCorrelationID = null;
		ActivityTransactionTraceVO arTTVO = null;
		int i;
		
		int numberOfTCData = arTTVOList.size();
		
		if (numberOfTCData > 1) {
			long startTime = 0;
			long endTime = 0;
			// Currently parent and child relationship is not defined for transaction traces. 
			// Currently system creates a single transaction trace with multiple transaction component data.
			// Therefore tcDatum[] would have only one single TransactionComponentData object always. 
			TransactionComponentData[] tcDatum = null;
			TransactionComponentData[] prevTCDatum = null;
			
			// First node in multi queue manager diagram should be the last object in the ArrayList
			for (i=numberOfTCData; i > 0; i--) {
				tcDatum = new TransactionComponentData[1];
				// Going from i=size down to 1, the element at index i-1 is processed. The last
				// element sets endTime and the first element sets startTime and the IDs.
				arTTVO = arTTVOList.get(i-1);
				
				if (i == 1) {
					// the last terminating message hop
					mqMessageID = arTTVO.getMessageID();
					mqCorrelationID = arTTVO.getCorrelationID();
					// put time for first hop will be the start time
					startTime = (ActivityReportTracer.getPutTimeinMillis(arTTVO.getPutTime()));
				}
				
				if (i == numberOfTCData) {
					// Trying to reset any inconsistency in system or agent, clock. Doing this only for the
					// last hop
					// Using 0 for endTime will result in a parent transaction trace data with stay time less
					// that children.
					endTime = (ActivityReportTracer.getPutTimeinMillis(arTTVO.getPutTime()) + arTTVO.getStayTime());
				} 
					
				// A zero stay time is raised to Q_STAY_TIME so the hop still has a visible
				// duration.
				if (arTTVO.getStayTime() == 0) {
					arTTVO.setStayTime(Q_STAY_TIME);
				}

				tcDatum[0] = createARTransactionComponentData(arTTVO, prevTCDatum);
				
				// the component data just created becomes the child of the next hop
				prevTCDatum = new TransactionComponentData[]{tcDatum[0]};
			}

			Map<String, String> fEventData = new HashMap<>();
			// The message and correlation IDs become "Cor"-prefixed event keys so related traces
			// can be matched. The all-zero ID is skipped, and so is a correlation ID equal to the
			// message ID.
			if (mqMessageID != null && mqMessageID.length() != 0 && !"000000000000000000000000000000000000000000000000".equals(mqMessageID)) {
				fEventData.put("Cor" + mqMessageID, CorIDValue);
			}
			
			if (mqCorrelationID != null && mqCorrelationID.length() != 0 && 
				!"000000000000000000000000000000000000000000000000".equals(mqCorrelationID) &&
				!(mqCorrelationID.equalsIgnoreCase(mqMessageID))) {
				fEventData.put("Cor" + mqCorrelationID, CorIDValue);
			}
			
			try {
				List qmNames = ActivityReportTracer.getInstance().extractMessageFlowPath(arTTVOList);
				// prevTCDatum is only null if the loop never ran, which cannot happen when size >
				// 1. Parent duration is endTime - startTime: for example, start 1000, last put
				// 1500 with stay 20 gives 520 ms.
				if (prevTCDatum != null) {
					// Currently parent and child relationship is not defined for transaction traces. 
					// Currently system creates a single transaction trace with multiple transaction component data.
					// Therefore tcDatum[] would have only one single TransactionComponentData object always. 
					tcData = TransactionComponentData.createMilliSecTransactionComponentData("Queue Managers" + PIPE + convertListToString(qmNames, UNDERSCORE), startTime, endTime - startTime, fEventData, prevTCDatum);
					logger.debug(CLASS_NAME + METHOD_NAME + 
							"Created transaction trace data for list of AR Transaction Traces: " + arTTVOList);
				} else {
					logger.debug(CLASS_NAME + METHOD_NAME +
							"Some error occured while creating AR transaction traces for message id: " + mqMessageID);
				}
			} catch (Exception e) {
				logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);
			}

		} else if (numberOfTCData == 1) {
			tcData = createARTransactionComponentData(arTTVOList.get(0), null);
		} else {
			// numberOfTCData == 0, do nothing
			tcData = null;
		}

		return tcData;
	}

	/**
	 * Builds every hop as a sibling under one parent. Null or empty input gives null, and a single
	 * hop is returned alone.
	 */
	public static TransactionComponentData createARTransactionComponentDataHorizontal(List<ActivityTransactionTraceVO> arTTVOList) {
		String METHOD_NAME = "createARTransactionComponentDataHorizontal(List) ";
		if (arTTVOList == null) {
			return null;
		}
			
		TransactionComponentData tcData = null;
		String mqMessageID = null;
		String mqCorrelationID = null;
		ActivityTransactionTraceVO arTTVO = null;
		int i;
		
		int numberOfTCData = arTTVOList.size();
		
		if (numberOfTCData > 1) {
			long startTime = 0;
			long endTime = 0;
			TransactionComponentData[] tcDatum = new TransactionComponentData[numberOfTCData];
			// Counts how many hops so far had zero stay time raised to 1 ms. Later put times are
			// shifted by that count so siblings do not overlap. For example, if two earlier hops
			// had zero stay, the next put time moves 2 units later.
			int timeAdded = 0;
			
			for (i=0; i < (numberOfTCData); i++) {
				arTTVO = arTTVOList.get(i);
				 
				if (i == 0) {
					// First message hop
					startTime = (ActivityReportTracer.getPutTimeinMillis(arTTVO.getPutTime()));
				} else {
					// The shift is applied before this hop's own stay time is checked, so a hop
					// only feels the adjustments of the hops before it.
					arTTVO.setPutTime(arTTVO.getPutTime() + timeAdded);
				}

				if (arTTVO.getStayTime() == 0) {
					arTTVO.setStayTime(Q_STAY_TIME);
					timeAdded++;
				}
		
				// No parent child relationship, only siblings
				tcDatum[i] = (createARTransactionComponentData(arTTVO, null));
			}

			// arTTVO is the last list element here, so the IDs and end time come from the final
			// hop.
			mqMessageID = arTTVO.getMessageID();
			mqCorrelationID = arTTVO.getCorrelationID();
			// Using same time for start and end time will result in a parent transaction trace data
			// with a slight variation than its child
			endTime = (ActivityReportTracer.getPutTimeinMillis(arTTVO.getPutTime()) + arTTVO.getStayTime());
			Map<String, String> fEventData = new HashMap<>();
			if (mqMessageID != null && mqMessageID.length() != 0 && !"000000000000000000000000000000000000000000000000".equals(mqMessageID)) {
				fEventData.put("Cor" + mqMessageID, CorIDValue);
			}
			
			if (mqCorrelationID != null && mqCorrelationID.length() != 0 && 
				!"000000000000000000000000000000000000000000000000".equals(mqCorrelationID) &&
				!(mqCorrelationID.equalsIgnoreCase(mqMessageID))) {
				fEventData.put("Cor" + mqCorrelationID, CorIDValue);
			}
			
			try {
				List qmNames = ActivityReportTracer.getInstance().extractMessageFlowPath(arTTVOList);
				// Create parent Transaction Component Data object
				tcData = TransactionComponentData.createMilliSecTransactionComponentData("Queue Managers" + PIPE 
						+ convertListToString(qmNames, UNDERSCORE), startTime, endTime - startTime, fEventData, tcDatum);
				logger.debug(CLASS_NAME + METHOD_NAME +
						"Created transaction trace data for list of AR Transaction Traces: " + arTTVOList);
			} catch (Exception e) {
				logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);
			}
		} else if (numberOfTCData == 1) {
			tcData = createARTransactionComponentData(arTTVOList.get(0), null);
		} else {
			// numberOfTCData == 0, do nothing
			tcData = null;
		}

		return tcData;
	}

	
	/**
	 * creates transaction component data for a given transaction trace value object.
	 * 
	 * @param TransactionComponentData, optional parameter
	 * @return TransactionComponentData, returns the created component data object
	 */
	public static TransactionComponentData createARTransactionComponentData(ActivityTransactionTraceVO ttData, TransactionComponentData[] arrTCData) {
		String METHOD_NAME = "createARTransactionComponentData(ttData, arrTCData) ";

		// Check if we really have the transaction component data 
		if (ttData == null) {
			return null;
		}

		//Get the metric name
		TransactionComponentData tcData = null;
		// Throws NullPointerException if the host name is null, and that is not caught here.
		String hostName = ttData.getHostName().replace(':', '.');
		// tuc have problems when metricname ends with '|'
		String metricName = "Queue Managers" + PIPE + hostName + PIPE + ttData.getQManagerName() + PIPE;  
		
		if ("LOCAL (DLQ)".equals(ttData.getQueueType())) {
			metricName = metricName + "Dead Letter Queue" + PIPE + ttData.getQName();
		} else {
			metricName = metricName + "Queues" + PIPE + ttData.getQName();
		}
		//add IScopeMQID as the first event
		HashMap<String, String> fEventData = new HashMap<String, String>();
		String mqMessageID = ttData.getMessageID();
		String mqCorrelationID = ttData.getCorrelationID();
		
		if (mqMessageID != null && mqMessageID.length() != 0 && !"000000000000000000000000000000000000000000000000".equals(mqMessageID)) {
			fEventData.put("Cor" + mqMessageID, CorIDValue);
		}
		
		if (mqCorrelationID != null && mqCorrelationID.length() != 0 && 
				!"000000000000000000000000000000000000000000000000".equals(mqCorrelationID) &&
				!(mqCorrelationID.equalsIgnoreCase(mqMessageID))
			) {
			fEventData.put("Cor" + mqCorrelationID, CorIDValue);
		}

		fEventData.put(MQ_OPERATION,ttData.getOperationName());
		fEventData.put(QUEUE_NAME,ttData.getQName());
		fEventData.put(Q_TYPE, ttData.getQueueType());
		fEventData.put(CHANNEL_TYPE, ttData.getChannelType());

		// keep the stay time between Q_STAY_TIME and 24 hours
		if (ttData.getStayTime() == 0) {
			ttData.setStayTime(Q_STAY_TIME);
		} else if (ttData.getStayTime() > (24*60*60*1000)) {
			// limit this just to 24 hours
			ttData.setStayTime(24*60*60*1000);
		}
		
		if ("GET".equalsIgnoreCase(ttData.getOperationName())) {
			// for boundary traces
			fEventData.put(CHANNEL_NAME, ttData.getChannelName());
			fEventData.put(TARGET_QM, ttData.getTargetQManagerName());
			fEventData.put(GET_QUEUE_RESIDENCY_TIME, ttData.getStayTime() + " ms");
		} else {
			if (!ttData.isDummyMessage()) {
				fEventData.put(CHANNEL_NAME, ttData.getChannelName());
				fEventData.put(SOURCE_QM, ttData.getSourceQManagerName());
			}

			if ("LOCAL".equalsIgnoreCase(ttData.getQueueType()) || "LOCAL (DLQ)".equalsIgnoreCase(ttData.getQueueType())) {
				if ("true".equalsIgnoreCase(TraceProperties.POLLING_ENABLED_VALUE)) {
					// A message whose expiry is shorter than its stay time while its status is
					// still 0 is marked with status 6.
					if (ttData.getMsgExpiry() > 0 && ttData.getMsgExpiryInMillis() < ttData.getStayTime() && ttData.getMessageStatusCode() == ActivityReportConstants.MSG_STATUS_CONSUMED) {
						ttData.setMessageStatusCode(ActivityReportConstants.MSG_STATUS_CONSUMED_OR_EXPIRED);
					}
					fEventData.put(MESSAGE_STATUS, ActivityReportConstants.lookupMessageStatus(ttData.getMessageStatusCode()));
					
					if (ttData.getMsgExpiry() < 0) {
						fEventData.put(MESSAGE_EXPIRY_TIME, "Never expires");
					} else {
						fEventData.put(MESSAGE_EXPIRY_TIME, String.valueOf(ttData.getMsgExpiryInMillis()) + " ms");
					}
					if ("LOCAL".equalsIgnoreCase(ttData.getQueueType())) {
						// could be the same sleep cycles, if message is expired
						if (ttData.getSleepCycles() > 0 && 
								ttData.getStayTime() > (TraceProperties.SLEEP_CYCLE_INTERVAL_VALUE + (ttData.getPollingAttempts() * TraceProperties.POLLING_INTERVAL_VALUE))) {
							ttData.setStayTime(ttData.getStayTime() - (ttData.getSleepCycles() * TraceProperties.SLEEP_CYCLE_INTERVAL_VALUE));	
						}
						// this is to avoid negative values for stay time. make it Q_STAY_TIME
						if (ttData.getStayTime() < 0) {
							ttData.setStayTime(Q_STAY_TIME);
							fEventData.put(PUT_QUEUE_RESIDENCY_TIME, "Systems' time might not be in synchronization");
						} else {
							fEventData.put(PUT_QUEUE_RESIDENCY_TIME, ttData.getStayTime() + " ms");
						}
					}
				}
			} else {
				fEventData.put(TARGET_QM, ttData.getTargetQManagerName());
				fEventData.put(TARGET_Q, ttData.getTargetQName());
			}
		}

		try {
			if (arrTCData == null) {
				tcData = TransactionComponentData.createMilliSecTransactionComponentData(metricName, (ActivityReportTracer.getPutTimeinMillis(ttData.getPutTime())), ttData.getStayTime(), fEventData);
			} else {
				tcData = TransactionComponentData.createMilliSecTransactionComponentData(metricName, (ActivityReportTracer.getPutTimeinMillis(ttData.getPutTime())), ttData.getStayTime(), fEventData, arrTCData);
			}

			logger.debug(CLASS_NAME + METHOD_NAME + 
					"Created transaction trace data for AR Transaction Trace: " + ttData);
		} catch (Exception e) {
			logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);
		}

		return tcData;
	}
	
	/**
	 * Gets the message status for the given message. Connects to the queue manager of the message
	 * and browses the destination queue to determine the message status
	 * 
	 * @return int, status code of the message
	 */
	protected static int getMessageStatus(ActivityTransactionTraceVO ttVO) {
		String METHOD_NAME = "getMessageStatus ";
		
		// if message ID or Queue Name is not defined or unknown, return unknown status
		int messageStatusCode = ActivityReportConstants.MSG_STATUS_UNKNOWN;
		if (ttVO.getQName() == null || ttVO.getQName().trim().length() == 0 || "UNKNOWN".equalsIgnoreCase(ttVO.getQName())) {
			return messageStatusCode;
		}
		
		// get the MQ connection and if it is not available return unknown status
		MQQueueManager qm = null;
		ConfigurationInstance configInstance = (ConfigurationInstance) MQMonitor.realQMInstancesMap.get(ttVO.getQManagerName() + PIPE + ttVO.getHostName());
		qm = MQQMConnectionManager.mqConnect(configInstance);
		
		if (qm != null) {
			messageStatusCode = qBrowser.mqFindMessage(ttVO, qm);
		} 
		
		return messageStatusCode;
	}
	
	/**
	 * This method is used to clean up monitor objects and other variables if the agent is not connected to 
	 * MQ or if the agent is not enabled. All the variables will be cleared so that the details of trace 
	 * collected up until this point is not sent on a reconnect 
	 */
	public static void cleanUp() {
		String METHOD_NAME = "cleanUp ";
		pollingMessageIDs.clear();
		messageTransactionData.clear();
	}

    /** Convenience method to convert a {@link List} to a delimiter separated string. */
    private static String convertListToString(List<Object> data, String delim) 
    {
        StringBuffer sbuf = new StringBuffer();
        Iterator<Object> i = data.iterator();
        while (i.hasNext())
        {
        	Object o = i.next();
        	sbuf.append(String.valueOf(o));
            if (i.hasNext())
                sbuf.append(delim);
        }

        return sbuf.toString();
    }       
}
