package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/** The ActivityReportTracer receives, maps and sends data to EM
 */
public class ActivityReportTracer extends ActivityReportConstants {

	/**
	 * All diagnostics in this class go to debug level only, including caught exceptions.
	 */
	private static Logger logger = Logger.getLogger(ActivityReportTracer.class);

	private static final String CLASS_NAME = "ActivityReportTracer.";

	/**
	 * Created once by getInstance; creating it also starts both background handler threads.
	 */
	private static ActivityReportTracer instance = null;	

	/**
	 * Message ids in first-arrival order, with no duplicates; ARTracesHandler reads them from the
	 * front in batches.
	 */
	protected static final List<String> activityReportMessageIds = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Ids moved here once a message's first report is older than AR_STALL_DURATION;
	 * ARStallsHandler sends these as they stand.
	 */
	protected static final List<String> activityReportStallMessageIds = Collections.synchronizedList(new ArrayList<String>());
	protected static final Map<String, List<ActivityTransactionTraceVO>> activityReportTraces = Collections.synchronizedMap(new HashMap<String, List<ActivityTransactionTraceVO>>());
	protected static final Map<String,  List<ActivityTransactionTraceVO>> activityReportStalls = Collections.synchronizedMap(new HashMap<String, List<ActivityTransactionTraceVO>>());

	/**
	 * Guards the id lists together with their trace maps, so an id and its trace list are added,
	 * read and removed as one step.
	 */
	private Object mutex = new Object();

	/**
	 * ARStallsHandler waits on this when no stalls are pending; ARTracesHandler releases it when
	 * it adds a stall.
	 */
	private static final TraceMonitor stallMonitor = new TraceMonitor();

	/**
	 * Hold time in ms before a message is checked for completeness. For example, a 30 s minimum
	 * hold, 3 retries and a 5000 ms interval give 30000 + 15000 = 45000 ms.
	 */
	private static  long AR_HOLD_DURATION = ((TraceProperties.TRACE_HOLD_MINDURATION_VALUE * 1000l) + (TraceProperties.POLLING_RETRY_COUNT_VALUE * TraceProperties.POLLING_INTERVAL_VALUE));

	/**
	 * A message whose first report is older than this is reported as a stall, whether or not it is
	 * complete.
	 */
	private static long AR_STALL_DURATION = ((TraceProperties.TRACE_HOLD_MAXDURATION_VALUE * 1000l)); 		//in ms
	
	private ActivityReportTracer() {
		ARTracesHandler arTracesHandler = new ARTracesHandler("ActivityReportTracer$ARTracesHandler");
		arTracesHandler.start();
		ARStallsHandler arStallsHandler = new ARStallsHandler("ActivityReportTracer$ARStallsHandler");
		arStallsHandler.start();
	}

	/**
	 * Synchronized so that concurrent first calls cannot start a second pair of handler threads.
	 */
	public static synchronized ActivityReportTracer getInstance() {
		if (instance == null) {
			instance = new ActivityReportTracer();
		}
		return instance;   
	}

	/**
	 * Collects the raw activity report trace in application local collection.
	 * @param arTTVO
	 */
	public void collectActivityTrace(ActivityTransactionTraceVO arTTVO) {

		String METHOD_NAME = "collectActivityTrace ";

		List<ActivityTransactionTraceVO> arTracesList = null;
		String arMessageID = arTTVO.getMessageID();

		try {
			synchronized (mutex) {

				// The id is listed only once, so later reports for the same message keep its
				// original queue position.
				if (!activityReportMessageIds.contains(arMessageID)) {
					activityReportMessageIds.add(arMessageID);
				}

				arTracesList = activityReportTraces.get(arMessageID);
				if(arTracesList == null) {
					arTracesList = Collections.synchronizedList(new ArrayList<ActivityTransactionTraceVO>());				    
				}
				arTracesList.add(arTTVO);

				// The put is needed only for a newly created list; an existing list was already
				// changed in place.
				activityReportTraces.put(arMessageID, arTracesList);
			}

		}			
		catch(Exception e) {	
			logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);
		}
	}

	/**
	 * Sorts the activity refportraces according to queue manager flow observed for message OR
	 * according to put Time stamp.
	 * @param arTracesList
	 * @param messageQMPath if null or empty, the path is extracted from the traces.
	 * @throws Exception
	 */	
	public void sortActivityTraces(List<ActivityTransactionTraceVO> arTracesList, List<String> messageQMPath)
	throws Exception {

		String METHOD_NAME = "sortActivityTraces ";

		ActivityTransactionTraceVO[] sortedARsArray = null;
		ActivityTransactionTraceVO arTTVO = null;
		String qmName = null;
		String operationName = null;

		logger.debug(CLASS_NAME + METHOD_NAME + "Input arTracesList: " + arTracesList);

		try {

			// With no path given, the path is worked out from the reports themselves.
			if (messageQMPath == null || messageQMPath.isEmpty()) {
				messageQMPath = extractMessageFlowPath(arTracesList);
			}

			int maxNumberOfARs = 0;
			int numberOfTraces = arTracesList.size();

			// size of messageQMPath can be <= 1 ; so use condition carefully
			if ((messageQMPath != null) && messageQMPath.size() > 1) {
				// one PUT and one GET per queue manager, minus the ends of the path
				maxNumberOfARs = messageQMPath.size() * 2 - 2;
			}

			// A single report, or a path of fewer than two queue managers, leaves the list
			// unchanged.
			if (numberOfTraces > 1 && maxNumberOfARs >= 2) {

				// More reports than the path allows cannot all be given a slot, so the order falls
				// back to PUT time.
				if (numberOfTraces <= maxNumberOfARs) {

					sortedARsArray = new ActivityTransactionTraceVO[maxNumberOfARs];
					for (int i = 0; i < numberOfTraces; i++) {

						arTTVO = arTracesList.get(i);
						qmName = arTTVO.getQManagerName();
						operationName = arTTVO.getOperationName();

						// Slot rule for path index j: PUT goes to 2j-1, or 0 when j is 0; GET goes
						// to 2j, or 2j-1 when 2j equals the maximum. For the path [A, B, C] the
						// maximum is 4: A PUT goes to slot 0, B PUT to 1, B GET to 2 and C GET to
						// 3.
						for (int j= 0; j < messageQMPath.size(); j++) {

							// Reports with no queue manager name, or a name not on the path, get
							// no slot and are dropped when the list is rebuilt.
							if (qmName != null && qmName.length() != 0 && qmName.equals(messageQMPath.get(j))) {

								if ("GET".equals(operationName)) {
									if ((2*j) != maxNumberOfARs) {
										sortedARsArray[2*j] = arTTVO;
									}
									else {
										sortedARsArray[(2*j) - 1 ] = arTTVO;
									}
								}
								else if ("PUT".equals(operationName)) {
									if ((2*j - 1) >= 0) {
										sortedARsArray[(2*j) - 1] = arTTVO;
									}
									else {
										sortedARsArray[2*j] = arTTVO;
									}
								}
								break;
							}
						}
					}

					// all expected reports are present: mark the last one as complete
					if (numberOfTraces == maxNumberOfARs) {
						sortedARsArray[sortedARsArray.length - 1].setIsAllTCDataCollected(true);
					}

					synchronized (mutex) {
						// If reports arrived while sorting, the slots no longer match the list, so
						// sorting restarts and the path is worked out again from the larger list.
						if (arTracesList.size() == numberOfTraces) {
							arTracesList.clear();
							for (int i = 0; i < sortedARsArray.length; i++) {
								// Empty slots are skipped, so a partial set keeps path order
								// without gaps.
								if (sortedARsArray[i] != null)
									arTracesList.add(sortedARsArray[i]);
							}
							logger.debug(CLASS_NAME + METHOD_NAME + "Sorting is done by Queue Manager Path Order");
							logger.debug(CLASS_NAME + METHOD_NAME + "Output sortedARTracesList by QM Path: " + arTracesList);

						}
						else {
							logger.debug(CLASS_NAME + METHOD_NAME + "Sorting again in recursion for one more time");
							sortActivityTraces(arTracesList,null);
						}
					}
				}
				else {
					sortActivityTracesByTimeStamp(arTracesList,true);
				}
			}
		}
		catch(Exception e) {	
			logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);		
		}
	}

	/**
	 * Sorts the activity refportraces according to PUT timestamp
	 * @param arTracesList
	 * @throws Exception
	 */	
	public void sortActivityTracesByTimeStamp(List<ActivityTransactionTraceVO> arTracesList, boolean setAllTCDataFlag)
	throws Exception {

		String METHOD_NAME = "sortActivityTracesByTimeStamp ";

		List<ActivityTransactionTraceVO> orderedList = null;

		try {

			// With fewer than two reports the list is already in order.
			if (arTracesList.size() > 1) {				

				// Sorting is done on a copy, so adding to the shared list is blocked only while
				// copying and writing back.
				orderedList = new ArrayList<ActivityTransactionTraceVO>();
				synchronized (mutex) {
					orderedList.addAll(arTracesList);
				}

				// code for sorting based on FIFO
				java.util.Collections.sort(orderedList, new java.util.Comparator() {
					public int compare(Object obj1, Object obj2) {

						ActivityTransactionTraceVO arTTVO1 = (ActivityTransactionTraceVO)obj1;
						ActivityTransactionTraceVO arTTVO2 = (ActivityTransactionTraceVO)obj2;

						// Both sides are shifted by the same current offsets, so this only affects
						// equal-time ties at DST edges.
						if (getPutTimeinMillis(arTTVO1.getPutTime()) > getPutTimeinMillis(arTTVO2.getPutTime())  ) {
							return 1;
						}
						else if (getPutTimeinMillis(arTTVO1.getPutTime()) == getPutTimeinMillis(arTTVO2.getPutTime())) {
							//PUT will be placed before GET
							if (("PUT".equals(arTTVO1.getOperationName())) && ("GET".equals(arTTVO2.getOperationName()))){
								return -1;
							}
							else if (("GET".equals(arTTVO1.getOperationName())) && ("PUT".equals(arTTVO2.getOperationName()))){
								return 1;
							}
							else {
								return 0;
							}
						}
						else {
							return -1;
						}
					}		
				});

				// An even count is taken to be complete PUT/GET pairs, so the last report is
				// marked as holding all data.
				if (setAllTCDataFlag && (orderedList.size() % 2) == 0) {
					orderedList.get(orderedList.size() - 1).setIsAllTCDataCollected(true);
				}


				//Put back the data in arTracesList, if both are equal in size 
				//otherwise sort again - the list changed during sorting
				synchronized (mutex) {
					// A size change means reports arrived during the sort; the sort is run again
					// so none are lost.
					if (arTracesList.size() == orderedList.size()) {
						arTracesList.clear();
						arTracesList.addAll(orderedList);
						logger.debug(CLASS_NAME + METHOD_NAME + "Sorting is done by Put Time Stamp Order");
						logger.debug(CLASS_NAME + METHOD_NAME + "Output sortedARTracesList by Timestamp: " + arTracesList);
					}
					else {
						logger.debug(CLASS_NAME + METHOD_NAME + "Sorting again in recursion");
						orderedList.clear();
						orderedList = null;
						sortActivityTracesByTimeStamp(arTracesList,setAllTCDataFlag);							
					}
				}
				if (orderedList != null) {
					orderedList.clear();
					orderedList = null;
				}
			}
		}	
		catch(Exception e) {
			logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);
		}
	}

	/**
	 * Sends data to EM as a transaction trace 
	 * @param tcData
	 */
	public static void addTransactionEvent(TransactionComponentData tcData) {

		String METHOD_NAME = "addTransactionEvent ";

		if (tcData != null) {
			try {
				logger.debug(CLASS_NAME + METHOD_NAME + "called for " + tcData.getDescription());
				// If the agent is not available, the event is dropped without any logging.
				AgentShim.getAgent().IAgent_queueEvent(tcData) ;
			}
			catch (AgentNotAvailableException anae) {
				// do nothing
			}
		}
	}


	/**
	 * Deduce the List of Queue Managers that the message passes through using the source & target Queue Manager to create a continuous chain
	 * 
	 * @param arTTVOList
	 * @return LinkedList<String> messagePathQMs
	 */
	public List<String> extractMessageFlowPath(List<ActivityTransactionTraceVO> arTTVOList) {

		String METHOD_NAME = "extractMessageFlowPath ";

		// The path is built so that each report's source, own and target queue managers stay next
		// to each other; null or empty source and target names are left out.
		LinkedList<String> messagePathQMs = new LinkedList<String>();

		String messageID = null;
		String qmName = null;
		String sourceQMName = null;
		String targetQMName = null;
		String iteratorQM = null;
		ActivityTransactionTraceVO arTTVO = null;
		boolean dataProcessed = false;
		// The walk uses a copy, so new reports arriving meanwhile cannot change the list being
		// read.
		List<ActivityTransactionTraceVO> arTTVOListCopy = new ArrayList<ActivityTransactionTraceVO>();

		synchronized (mutex) {
			arTTVOListCopy.addAll(arTTVOList);
		}

		if (!arTTVOListCopy.isEmpty()) {

			for (int i = 0; i < arTTVOListCopy.size(); i++) {

				arTTVO = arTTVOListCopy.get(i);	
				qmName = arTTVO.getQManagerName();

				sourceQMName = arTTVO.getSourceQManagerName();
				targetQMName = arTTVO.getTargetQManagerName();	
				iteratorQM = null;					

				// Insert the QMNames into the Queue Manager Path of the Message 
				ListIterator<String> iterator1 = messagePathQMs.listIterator();

				// First report: the path simply becomes source, queue manager, target.
				if (iterator1.hasNext() == false) {

					//Now insert this QMName and return
					if (sourceQMName != null && sourceQMName.length() != 0) {
						iterator1.add(sourceQMName);
					}

					iterator1.add(qmName);

					if (targetQMName != null && targetQMName.length() != 0) {
						iterator1.add(targetQMName);
					}

				}
				else {

					dataProcessed = false;

					do {
						iteratorQM = iterator1.next();

						// At the first path entry shared with this report, the entry is replaced
						// by the report's triple, and later copies of those names are removed so
						// each name appears only once.
						if(iteratorQM.equals(sourceQMName) || iteratorQM.equals(qmName) || iteratorQM.equals(targetQMName)) {

							iterator1.remove();

							if (sourceQMName != null && sourceQMName.length() != 0) {
								iterator1.add(sourceQMName);
							}
							
							iterator1.add(qmName);
							
							if(targetQMName != null && targetQMName.length() != 0){
								iterator1.add(targetQMName);
							}
							
							// Now will iterate until we find these QMs again in order to remove them
							while(iterator1.hasNext()){								
								iteratorQM = iterator1.next();
								if (iteratorQM.equals(sourceQMName) || iteratorQM.equals(qmName) || iteratorQM.equals(targetQMName)) {
									iterator1.remove();
								}								
							}
							dataProcessed = true;
						}
					} while (iterator1.hasNext());

					// No shared queue manager was found, so the triple is added at the end of the
					// path.
					if (dataProcessed == false) {

						if (sourceQMName != null && sourceQMName.length() != 0) {
							iterator1.add(sourceQMName);
                        }
						
                        iterator1.add(qmName);
						
						if (targetQMName != null && targetQMName.length() != 0) {
							iterator1.add(targetQMName);
						}
					}					
				}
			}
		}

		arTTVOListCopy.clear();
		arTTVOListCopy = null;

		if (arTTVO != null) {
			messageID = arTTVO.getMessageID();
		}

		logger.debug(CLASS_NAME + METHOD_NAME + "Extracted Message Flow Path for message id:" + messageID + ": " + messagePathQMs);

		return messagePathQMs;
	}


	/**
	 * Adjusts the AR PUT Time by the local zone and DST offsets
	 * @param putTime
	 * @return long Time in Millis
	 */
	public static long getPutTimeinMillis(long putTime) {
		Calendar cal1 = new GregorianCalendar();
		// Adds the current zone and DST offsets to the put time; for example, at UTC+1 during
		// summer time the shift is 3600000 + 3600000 = 7200000 ms. Current time is compared
		// against this shifted value.
		cal1.setTimeInMillis(putTime + cal1.get(Calendar.ZONE_OFFSET) + cal1.get(Calendar.DST_OFFSET));
		return cal1.getTimeInMillis();	
	}

	/**
	 * Clears the activity report trace data
	 */	
	public void cleanUp() {

		String METHOD_NAME = "cleanUp ";

		logger.debug(CLASS_NAME + METHOD_NAME + "called...");

		synchronized (mutex) {
			// Clears both pending and stalled data under the mutex, so neither handler sees an id
			// without its traces.
			activityReportMessageIds.clear();
			activityReportTraces.clear();

			// clean collections for reporting stalled activity report transactions
			activityReportStallMessageIds.clear();
			activityReportStalls.clear();

		}
	}

	/**
	 * Returns current system time in millis
	 * @return long
	 */
	public static long getCurrentTimeinMillis() {
		return System.currentTimeMillis();
	}	


	/**
	 * 
	 * a background thread to handle all Activity Report Traces that are being processed
	 * based on certain heuristics including if all data for an individual message has been received already
	 *
	 */
	protected class ARTracesHandler extends Thread {

		private static final String CLASS_NAME = "ARTracesHandler.";		

		public ARTracesHandler(String threadName) {
			setName(threadName);
		}

		public void run() {

			String METHOD_NAME = "run ";

			logger.debug(CLASS_NAME + METHOD_NAME + "Started thread to handle activity report traces");

			String arMessageID = null;	
			ActivityTransactionTraceVO firstARTTVO = null;
			ActivityTransactionTraceVO lastARTTVO = null;
			List<ActivityTransactionTraceVO> arTTVOList  = null;
			List<String> messageIDsDone = new ArrayList<String>();
			TransactionComponentData tcData = null;
			int indexOfMsg = 0;

			while (true) {

				try {

					//get a batch of messages from the list
					indexOfMsg = 0;
					firstARTTVO = null;
					// At most MESSAGE_BATCH_SIZE_VALUE ids are handled per pass; the rest wait for
					// the next pass one second later.
					while (indexOfMsg < activityReportMessageIds.size() && indexOfMsg < TraceProperties.MESSAGE_BATCH_SIZE_VALUE) {

						synchronized (mutex) {

							arMessageID = activityReportMessageIds.get(indexOfMsg);
							arTTVOList = activityReportTraces.get(arMessageID);
						}

						//Note:
						//timeinMillis - current time & putTime always to be based on machine local time									
						if (!arTTVOList.isEmpty()) {
							firstARTTVO = arTTVOList.get(0);
						}

						if (firstARTTVO != null) {

							// check here if the stall threshold has been reached or not
							if(getCurrentTimeinMillis() >= getPutTimeinMillis(firstARTTVO.getPutTime()) + AR_STALL_DURATION) {

								synchronized (mutex) {
									// add this message id under a separate heading to report this as activity report stalls / not completed
									activityReportStallMessageIds.add(arMessageID);
									activityReportStalls.put(arMessageID, arTTVOList);

									// issue the wait / notify to start reporting this data in a transaction trace immediately
									stallMonitor.releaseMonitor();
								}

								if (!messageIDsDone.contains(arMessageID)) {
									messageIDsDone.add(arMessageID);
								}

							}
							else if(getCurrentTimeinMillis() >= (getPutTimeinMillis(firstARTTVO.getPutTime()) + AR_HOLD_DURATION)) {	
								//check for a batch of ARTTVOs if they can be reported as a single ARTranaction trace

								//here assuming metrics and/or journal data is for a multiple queue manager flow (and therefore must have a multiple of PUT and GET operations i.e. even numbered collection of data for this message id)
								if (arTTVOList.size()%2 == 0) {

									try {

										List<String> messageQMPath = extractMessageFlowPath(arTTVOList);

										// A path of n queue managers needs 2n - 2 reports; with
										// fewer, the message is held.
										if ( arTTVOList.size() >= ((2*messageQMPath.size()) - 2)) {

											sortActivityTraces(arTTVOList, messageQMPath);
											lastARTTVO = arTTVOList.get(arTTVOList.size()-1);

											//for cases where data might have been collected from metrics only
											if (lastARTTVO.getIsAllTCDataCollected()) {

												tcData = MQTransactionTraceCreator.createARTransactionComponentDataHorizontal(arTTVOList);
												addTransactionEvent(tcData);
												logger.debug(CLASS_NAME + METHOD_NAME + "Sent activity report trace for message id: " + arMessageID);

												if (!messageIDsDone.contains(arMessageID)) {
													messageIDsDone.add(arMessageID);
												}

											}									

										}
									}
									catch(Exception e) {	
										logger.debug(CLASS_NAME + METHOD_NAME + "Error in creating and/or sending AR Trace for message id: " + arMessageID, e);

										// A failed message is still removed, so it cannot fail
										// again on every pass.
										if (!messageIDsDone.contains(arMessageID)) {
											messageIDsDone.add(arMessageID);
										}									
									}
								}
							}
						}

						indexOfMsg++;		
					}

					// mutex to avoid concurrent modification exception
					synchronized (mutex) {

						//update the collection 
						activityReportMessageIds.removeAll(messageIDsDone);

						//and cleanUp the traces for these correlIDs since they are already sent
						for (int i = 0; i < messageIDsDone.size(); i++) {
							activityReportTraces.remove(messageIDsDone.get(i));
						}
					}

					messageIDsDone.clear();	
					indexOfMsg = 0;
					Thread.sleep(1000);

				}
				catch (InterruptedException ire) {
					logger.debug(CLASS_NAME + METHOD_NAME + ire.getMessage(),ire );

					//cleanup activity data
					cleanUp();
				}
				catch (Throwable th){
					logger.debug(CLASS_NAME + METHOD_NAME + th.getMessage(),th );
				}
			}
		}
	}


	/**
	 * 
	 * a background thread to handle all Activity Report Stalls that are being processed
	 * and used when data may not have been available for a message in an applicable time frame
	 *
	 */
	protected class ARStallsHandler extends Thread {

		private static final String CLASS_NAME = "ARStallsHandler.";		

		public ARStallsHandler(String threadName) {
			setName(threadName);
		}

		public void run() {

			String METHOD_NAME = "run ";

			logger.debug(CLASS_NAME + METHOD_NAME + "Started thread to handle activity stall traces");

			String arMessageID = null;	
			List<ActivityTransactionTraceVO> arTTVOList  = null;
			List<String> messageIDsDone = new ArrayList<String>();

			TransactionComponentData tcData = null;
			int indexOfMsg = 0;

			while (true) {

				try {

					//get a batch of messages from the list
					indexOfMsg = 0;

					// Each listed stall is sent once, sorted as well as its current reports allow,
					// and then removed whether or not sending worked.
					while (indexOfMsg < activityReportStallMessageIds.size() && indexOfMsg < TraceProperties.MESSAGE_BATCH_SIZE_VALUE) {									

						try {

							synchronized (mutex) {

								arMessageID = activityReportStallMessageIds.get(indexOfMsg);
								arTTVOList = activityReportStalls.get(arMessageID);
							}

							sortActivityTraces(arTTVOList, null);
							tcData = MQTransactionTraceCreator.createARTransactionComponentDataHorizontal(arTTVOList);
							addTransactionEvent(tcData);
							logger.debug(CLASS_NAME + METHOD_NAME + "Sent activity stall trace for message id: " + arMessageID);

							if (!messageIDsDone.contains(arMessageID)) {
								messageIDsDone.add(arMessageID);
							}

						}
						catch(Exception e) {	
							logger.debug(CLASS_NAME + METHOD_NAME + "Error in creating and/or sending AR Stall for message id: " + arMessageID, e);
							if (!messageIDsDone.contains(arMessageID)) {
								messageIDsDone.add(arMessageID);
							}									
						}

						indexOfMsg++;		
					}

					// mutex to avoid concurrent modification exception
					synchronized (mutex) {

						//update the collection 
						activityReportStallMessageIds.removeAll(messageIDsDone);

						//and cleanUp the traces for these correlIDs since they are already sent
						for (int i = 0; i < messageIDsDone.size(); i++) {
							activityReportStalls.remove(messageIDsDone.get(i));
						}
					}

					messageIDsDone.clear();	
					indexOfMsg = 0;

					// Stalls are sent at most every 15 s; the thread then waits on the monitor
					// until a new stall is added.
					Thread.sleep(15000);

					// The wait happens only when nothing is pending, so stalls added during the
					// sleep are handled without waiting.
					if (activityReportStallMessageIds.isEmpty()) {
						stallMonitor.lockMonitor();
					}

				}
				catch (InterruptedException ire) {
					logger.debug(CLASS_NAME + METHOD_NAME + ire.getMessage(),ire );

					//cleanup activity data
					cleanUp();
				}
				catch (Throwable th){
					logger.debug(CLASS_NAME + METHOD_NAME + th.getMessage(),th );
				}
			}
		}
	}

}
