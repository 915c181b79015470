package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Background poller that browses the queued messages in batches of at most
 * MESSAGE_BATCH_SIZE_VALUE and emits a trace once a message is finished.
 */
public class QueueBrowserThread implements Runnable {
	private static Logger logger = Logger.getLogger(QueueBrowserThread.class);
	private static final String CLASS_NAME = "QueueBrowserThread.";
	
	// Maximum number of idle run counts after which the destination queue connections can be closed
	private static final long MAX_THREAD_IDLERUNCOUNT = 10;
	
	// Idle run count
	private static int threadRunCount = 0;
	private String threadName;

	public static final TraceMonitor pollingQueueMonitor = new TraceMonitor();
	
	public QueueBrowserThread(String threadName){
		this.threadName = threadName;
	}
	
	public void run() {
		String METHOD_NAME = "run ";
		logger.debug(CLASS_NAME + METHOD_NAME + "called");
		int messagesProcessed;
		
		// Keeping thread in loop
		List<String> messageIDsTraceFinished = new ArrayList<String>();
		while (true){
			// variable containing current message id, Its coming from synchronized messageIDs array list
			String messageIDObject = null;
			ActivityTransactionTraceVO ttVO = null;
			TransactionComponentData tcData = null;
			
			try {
				// If there isn't any polling to be done sleep for work
				if (MQTransactionTraceCreator.pollingMessageIDs.size() == 0) {
					// increment the thread run count
					threadRunCount++;

					// This thread sleeps until a message trace object is added to
					// MQTransactionTraceCreator.pollingMessageIDs
					pollingQueueMonitor.lockMonitor();
				} else {
					// reset the run count
					threadRunCount = 0;
				}
				
				// Once there are more than 10 consecutive idle passes, the cached destination
				// queue connections are closed.
				if (threadRunCount > MAX_THREAD_IDLERUNCOUNT) {
					// It is time to clean up the connections, this is happening because there
					// is no activity for quite some time
					MQTransactionTraceCreator.qBrowser.closeDestinationQueueConnections();
					threadRunCount = 0;
				}

				// This loop would take care of existing trace objects
				for (messagesProcessed=0; (messagesProcessed<MQTransactionTraceCreator.pollingMessageIDs.size()) && 
					(messagesProcessed<TraceProperties.MESSAGE_BATCH_SIZE_VALUE); messagesProcessed++) {
					// Since we use synchronized ArrayList, it is possible to get the data
					// with just an index variable, no need of any lock around these
					messageIDObject = MQTransactionTraceCreator.pollingMessageIDs.get(messagesProcessed);
					ttVO = MQTransactionTraceCreator.messageTransactionData.get(messageIDObject);

					if (ttVO != null) {
						long stayTime = (ActivityReportTracer.getCurrentTimeinMillis() - ActivityReportTracer.getPutTimeinMillis(ttVO.getPutTime()) );
						int messageStatusCode = MQTransactionTraceCreator.getMessageStatus(ttVO);
						ttVO.setMessageStatusCode(messageStatusCode);

						ttVO.setPollingAttempts(ttVO.getPollingAttempts()+1);
						// Polling for a message ends when the retry count is reached, when the
						// status is 0 or -1, or when the elapsed time exceeds retries × interval.
						// Finished keys are collected here and removed later, so indices stay
						// stable during the loop.
						if (ttVO.getPollingAttempts() >= TraceProperties.POLLING_RETRY_COUNT_VALUE
								|| messageStatusCode == ActivityReportConstants.MSG_STATUS_CONSUMED
								|| messageStatusCode == ActivityReportConstants.MSG_STATUS_UNKNOWN
								|| stayTime > (TraceProperties.POLLING_RETRY_COUNT_VALUE * TraceProperties.POLLING_INTERVAL_VALUE) 
								) {
							ttVO.setStayTime(stayTime);
							logger.debug(CLASS_NAME + METHOD_NAME + "Polling finished for message ID: " + ttVO.getMessageID() + " with status: " + ActivityReportConstants.lookupMessageStatus(messageStatusCode));
							messageIDsTraceFinished.add(messageIDObject);

							// If the transaction hold duration is not 0 and it is not a dummy message, hold the trace
				    		if (TraceProperties.TRACE_HOLD_MAXDURATION_VALUE > 0 && !ttVO.isDummyMessage()) {
				    			// If we have to wait for the entire trace data to be collected
				    			ActivityReportTracer.getInstance().collectActivityTrace(ttVO);
				    		} else {
				    			// Create transaction trace data
				    			tcData = MQTransactionTraceCreator.createARTransactionComponentData(ttVO, null);
				    			// set the flag to indicate that the full trace is collected
				    			ttVO.setIsAllTCDataCollected(true);

				    			ActivityReportTracer.addTransactionEvent(tcData);
				    		}
						}
					}
				}	//for
				
				// Removal takes the class lock shared with createTransactionTrace, keeping the ID
				// list and the map consistent.
				synchronized (MQTransactionTraceCreator.class) {
					// Remove the messageIDs that are ready to be sent to Investigator
					MQTransactionTraceCreator.pollingMessageIDs.removeAll(messageIDsTraceFinished);
					// Remove the message data that is ready to be sent to Investigator ie. all 
					// data collection is finished
					for (int i=0; i<messageIDsTraceFinished.size(); i++) {
						MQTransactionTraceCreator.messageTransactionData.remove(messageIDsTraceFinished.get(i));
					}
				}
				messageIDsTraceFinished.clear();
				
				// A batch smaller than the full size means all pending messages were seen, so the
				// thread waits a full polling interval. A full batch means more may be waiting, so
				// it sleeps only a short cycle.
				if (messagesProcessed < TraceProperties.MESSAGE_BATCH_SIZE_VALUE) {
					// we have been processing all the messages at hand, sleep for a while
					Thread.sleep(TraceProperties.POLLING_INTERVAL_VALUE);
				} else {
					messagesProcessed = 0;
					// we may have several messages that needs to be batch browsed, just sleep tiny
					Thread.sleep(TraceProperties.SLEEP_CYCLE_INTERVAL_VALUE);
				}
			} catch (InterruptedException e) {
				logger.warn(CLASS_NAME + METHOD_NAME + e.getMessage());
				logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);
			}
		}//outer while
	}
}
