package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMD;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.MQCFBS;
import com.ibm.mq.pcf.MQCFGR;
import com.ibm.mq.pcf.activity.ActivityData;
import com.ibm.mq.pcf.activity.OperationData;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.MQUtilities;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public final class ActivityReportParser {

	/** Log4J Logger for this class */
	private static Logger logger = Logger.getLogger(ActivityReportParser.class);

	/** Name of this class **/
	private static final String CLASS_NAME = "ActivityReportParser.";

	/**
	 * Returns message data of an activity message
	 * 
	 * @param message
	 *            - Activity Message
	 * @return ActivityTransactionTraceVO representing the message data contained
	 *         in the activity message
	 */
	public static ActivityTransactionTraceVO getActivityReportTransaction(
			MQMessage message) {
		return parseMessage(message);
	}

	/**
	 * Parses an activity message to extract relevant data about the message
	 * routing process
	 * 
	 * @param message
	 *            MQMessage object to parse
	 * @return ActivityTransactionTraceVO object containing data about routed
	 *         messages or null if the message is not a valid activity message
	 */
	public static ActivityTransactionTraceVO parseMessage(MQMessage message) {
		String METHOD_NAME = "parseMessage ";
		ActivityTransactionTraceVO activityTTVO = null;

		try {
			// A null format field would throw NullPointerException here, which is not caught by
			// this method.
			String messageFormat = message.format.trim();

			// Find out the message format so that the approriate parsing
			// routines can be used
			if ("MQHEPCF".equals(messageFormat)
					|| ActivityReportConstants.MQFMT_PCF.equals(messageFormat)) {
				// Message is an activity report message
				message.seek(0);
				// PCF parsing starts 68 bytes into the message data.
				message.setDataOffset(68);
				activityTTVO = parseActivityMessage(message);
				if (activityTTVO != null) {
					activityTTVO
							.setMessageSource(ActivityReportConstants.ACTIVITY_MESSAGE_TYPE);
				}
			} else if (ActivityReportConstants.MQFMT_DEAD_LETTER_HEADER
					.equals(messageFormat)) {
				// special DLQ message. parseActivityMessage will read the PCF
				// information from position 240 of the message data buffer
				message.seek(0);
				// A dead letter message carries the PCF data further in, at byte 240.
				message.setDataOffset(240);
				activityTTVO = parseActivityMessage(message);
				if (activityTTVO != null) {
					activityTTVO
							.setMessageSource(ActivityReportConstants.DLQ_MESSAGE_TYPE);
				}
			} else if (ActivityReportConstants.MQFMT_STRING
					.equalsIgnoreCase(messageFormat)
					|| ActivityReportConstants.MQFMT_RF_HEADER_2
							.equalsIgnoreCase(messageFormat)
					|| ActivityReportConstants.MQFMT_RF_HEADER
							.equalsIgnoreCase(messageFormat)) {
				// String dummy message. Parse method will decide how to obtain
				// message data
				message.seek(0);
				activityTTVO = parseDummyMessage(message);
				if (activityTTVO != null) {
					activityTTVO
							.setMessageSource(ActivityReportConstants.DUMMY_MESSAGE_TYPE);
				}
			} else {
				activityTTVO = null;
			}
		} catch (EOFException eofe) {
			// will get thrown when it is decided at some point by the above
			// code that the current message is not of interest. This usually
			// happens when
			// there is an attempt to read a PCF value beyond the end of the
			// buffer
			logger.debug(CLASS_NAME + METHOD_NAME + "Message "
					+ MQCFBS.asHexString(message.messageId)
					+ " is not an activity message.");
			logger.debug(CLASS_NAME + METHOD_NAME + eofe.getMessage(), eofe);
		}

		logger.debug(CLASS_NAME + METHOD_NAME + "Parsed data for "
				+ activityTTVO);
		// Return populated activityTTVO obj
		return activityTTVO;
	}

	/**
	 * Parses an activity message to extract relevant data about the message
	 * routing process
	 * 
	 * @param message
	 *            MQMessage object positioned at the PCF data
	 * @return ActivityTransactionTraceVO object containing data about routed
	 *         message or null if the message is not a valid activity message
	 */
	private static ActivityTransactionTraceVO parseActivityMessage(
			MQMessage message) {
		String METHOD_NAME = "parseActivityMessage ";

		ActivityTransactionTraceVO activityTTVO = null;
		MQCFGR group = null; // PCF group
		ActivityData activityData = null; // object to hold PCF group data
		OperationData[] operations = null; // The list of operation records in
											// the message
		OperationData opData = null;
		MQMD mqmd = null; // MQMD object representing the MQMD in the activity
							// report
		MQMD embeddedMQMD = null; // MQMD object representing an embedded MQMD
									// in the activity report

		try {
			// Create a PCF Group containing an activity report.
			// Parsing PCF information can fail here if the message being parsed
			// is not an activity report
			try {
				// Any failure building the group is taken to mean this is not an activity report,
				// so null is returned.
				group = new MQCFGR(message);
			} catch (Exception e) {
				logger.debug(CLASS_NAME + METHOD_NAME + "Message "
						+ MQCFBS.asHexString(message.messageId)
						+ " is not an activity message.");
				logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(), e);

				return null;
			}

			// Only activity groups (MQGACT_ACTIVITY) are processed
			if (group.getParameter() != CMQCFC.MQGACF_ACTIVITY) {
				return activityTTVO;
			}

			activityData = new ActivityData(group);
			operations = activityData.getOperationData();
			activityTTVO = new ActivityTransactionTraceVO();

			// Process the activity records for the above level
			for (int j = 0; j < operations.length; j++) {
				opData = operations[j];
				if (opData != null) {
					mqmd = opData.getMQMD();

					// Records without an MQMD are skipped entirely, whatever their operation type.
					if (mqmd != null) { // if an operation record does not
										// contain
										// the MQMD, don't process this
						// Process the MQMD if the activity operation type is a
						// GET (MQOPER_GET)
						if (opData.getOperationType() == CMQCFC.MQOPER_GET) {
							// A GET record without an embedded MQMD sets nothing at all.
							embeddedMQMD = opData.getEmbeddedMQMD();
							if (embeddedMQMD != null) {
								activityTTVO
										.setOperationName(ActivityReportConstants.OPERATION_GET);
								activityTTVO
										.setMessageIDObject(embeddedMQMD.messageId);
								activityTTVO
										.setMessageID(MQCFBS.asHexString(
												embeddedMQMD.messageId).trim()
												.toUpperCase());
								activityTTVO
										.setCorrelationIDObject(embeddedMQMD.correlationId);
								activityTTVO.setCorrelationID(MQCFBS
										.asHexString(embeddedMQMD.correlationId)
										.trim().toUpperCase());
								activityTTVO.setQManagerName(opData
										.getQMgrName().trim());
								activityTTVO.setQName(opData.getQName().trim());
								activityTTVO
										.setQueueType(ActivityReportConstants.QUEUE_TRANSMISSION);
								activityTTVO.setResolvedQName(opData
										.getResolvedQName().trim());

								// Put time is offset by 5 ms
								activityTTVO
										.setPutTime(mqmd.putDateTime
												.getTimeInMillis()
												+ 5L);

								// Stay time is the difference between the start
								// time of the get operation and the original
								// put time
								long stayTime = opData.getOperationDateTime()
										.getTimeInMillis()
										- mqmd.putDateTime.getTimeInMillis();
								// abs() keeps stay time non-negative when the operation time comes
								// before the recorded put time.
								activityTTVO.setStayTime(Math.abs(stayTime));
								activityTTVO.setUserIdentifier(mqmd.userId
										.trim());
								activityTTVO.setApplicationName(mqmd.putApplicationName
										.trim());
								activityTTVO.setMsgPersistence(mqmd.persistence);
								activityTTVO.setMsgExpiry(mqmd.expiry);
								activityTTVO.setIsDummyMessage(false);
								activityTTVO.setFeedback(mqmd.feedback);
							}
						} else if (opData.getOperationType() == CMQCFC.MQOPER_SEND) {
							// SEND (MQOPER_SEND): the remote queue manager is
							// the target queue manager
							activityTTVO.setTargetQManagerName(opData
									.getRemoteQMgrName().trim());
							activityTTVO.setChannelName(opData
									.getChannelName().trim());
							activityTTVO.setChannelType(opData
									.getChannelType());
							activityTTVO.setXmitQName(opData.getXmitQName()
									.trim());
						} else if (opData.getOperationType() == CMQCFC.MQOPER_RECEIVE) {
							// RECEIVE (MQOPER_RECEIVE): the remote queue
							// manager is the source queue manager
							activityTTVO.setSourceQManagerName(opData
									.getRemoteQMgrName().trim());
							activityTTVO.setChannelName(opData
									.getChannelName().trim());
							activityTTVO.setChannelType(opData
									.getChannelType());

						} else if (opData.getOperationType() == CMQCFC.MQOPER_PUT) {
							// PUT (MQOPER_PUT)
							activityTTVO
									.setOperationName(ActivityReportConstants.OPERATION_PUT);
							activityTTVO.setMessageIDObject(mqmd.messageId);
							activityTTVO.setMessageID(MQCFBS
									.asHexString(mqmd.messageId).trim()
									.toUpperCase());
							activityTTVO
									.setCorrelationIDObject(mqmd.correlationId);
							activityTTVO.setCorrelationID(MQCFBS
									.asHexString(mqmd.correlationId).trim()
									.toUpperCase());
							// Set the queue manager name
							activityTTVO.setQManagerName(opData.getQMgrName()
									.trim());

							// Set the name of the queue that received this
							// message *before* this put operation
							activityTTVO.setQName(opData.getQName().trim());
							// Set the name of the queue the message was
							// originally targeted at. If opData remote queue
							// name is present, this implies the message was
							// targeted at a remote queue. Else, the target
							// queue was this queue
							if (opData.getRemoteQName() == null
									|| opData.getRemoteQName().trim()
											.equals("")) {
								activityTTVO
										.setQueueType(ActivityReportConstants.QUEUE_LOCAL);
							} else {
								activityTTVO.setTargetQManagerName(opData
										.getRemoteQMgrName().trim());
								activityTTVO.setTargetQName(opData
										.getRemoteQName().trim());
								activityTTVO
										.setQueueType(ActivityReportConstants.QUEUE_REMOTE);
								activityTTVO.setResolvedQName(opData
										.getResolvedQName().trim());
							}

							// Set the put time for this message
							activityTTVO
									.setPutTime(opData.getOperationDateTime()
											.getTimeInMillis()
											+ 5L);
							activityTTVO.setUserIdentifier(mqmd.userId.trim());
							activityTTVO.setApplicationName(mqmd.putApplicationName
									.trim());
							activityTTVO.setMsgPersistence(mqmd.persistence);
							activityTTVO.setMsgExpiry(mqmd.expiry);
							activityTTVO.setIsDummyMessage(false);
							activityTTVO.setFeedback(mqmd.feedback);
						}
					}
				}
			}
		} 
		catch (MQException mqe) {
			logger.warn(CLASS_NAME + METHOD_NAME
					+ "An MQException has occured. Reason Code: "
					+ mqe.reasonCode + " "
					+ MQUtilities.getReasonName(mqe.reasonCode));
			logger.debug(CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
		} 
		catch (ParseException pe) {
			logger.warn(CLASS_NAME + METHOD_NAME + pe.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME + pe.getMessage(), pe);
			activityTTVO = null;
		} 
		catch (NumberFormatException nfe) {
			// Log as a warning and discard the parsed data
			logger.warn(CLASS_NAME + METHOD_NAME + nfe.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME + nfe.getMessage(), nfe);
			activityTTVO = null;
			
		}
		catch (ArrayIndexOutOfBoundsException aobe) {
			// This gets thrown if the buffer for the MQMD is invalid. Log as a
			// warning and discard the parsed data
			logger.warn(CLASS_NAME + METHOD_NAME + aobe.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME + aobe.getMessage(), aobe);
			activityTTVO = null;
		}
		return activityTTVO;
	}

	/**
	 * Parses a dummy message to extract relevant data about the message routing
	 * process. Dummy message is an MQ message with format MQSTR, MQHRF2 or
	 * MQHRF.
	 * 
	 * @param message
	 *            MQMessage object containing the dummy message data
	 * @return ActivityTransactionTraceVO object containing data about routed
	 *         message or null if the message is not a valid dummy message
	 */
	private static ActivityTransactionTraceVO parseDummyMessage(
			MQMessage message) {
		String METHOD_NAME = "parseDummyMessage ";
		ActivityTransactionTraceVO activityTTVO = null;
		Map data = null;

		try {
			// Never null: read failures return an empty map, and such a map is rejected just
			// below.
			data = loadDummyMessageData(message);
			
			// If the PUT APPLICATION name is missing or is not the dummy
			// application name, then we are not interested in this message
			if (data.get(ActivityReportConstants.KEY_APPLICATION_NAME) == null
					|| !ActivityReportConstants.DUMMY_APP_NAME
							.equalsIgnoreCase((String) data
									.get(ActivityReportConstants.KEY_APPLICATION_NAME))) {
				return null;
			}

			// Load the dummy message data context
			activityTTVO = new ActivityTransactionTraceVO();
			activityTTVO.setOperationName(ActivityReportConstants.OPERATION_PUT);
			// For dummy messages, the message id is the same as correlation id
			activityTTVO.setMessageIDObject(message.correlationId);
			activityTTVO.setMessageID(MQCFBS.asHexString(message.correlationId)
					.trim().toUpperCase());
			activityTTVO.setCorrelationIDObject(message.correlationId);
			activityTTVO.setCorrelationID(MQCFBS
					.asHexString(message.correlationId).trim().toUpperCase());
			// Get the queue manager name
			activityTTVO
					.setQManagerName((String) data
							.get(ActivityReportConstants.KEY_QUEUE_MANAGER_NAME));
			activityTTVO.setQName((String) data
					.get(ActivityReportConstants.KEY_QUEUE_NAME));
             
            // Put time is offset by 5 ms
            activityTTVO.setPutTime(message.putDateTime.getTimeInMillis() + 5L);
             
			
			activityTTVO.setQueueType(ActivityReportConstants.QUEUE_LOCAL);
			activityTTVO.setChannelType(ActivityReportConstants.MQCHT_SERVER_CONNECTION);

			activityTTVO.setApplicationName(message.putApplicationName.trim());
			// Values from the message body take precedence, and the MQMD fields are the fallback.
			if (data.get(ActivityReportConstants.KEY_USER_ID) != null) {
				activityTTVO
						.setUserIdentifier((String) data
								.get(ActivityReportConstants.KEY_USER_ID));
			} else {
				activityTTVO.setUserIdentifier(message.userId.trim());
			}
			activityTTVO.setMsgPersistence(message.persistence);
			if (data.get(ActivityReportConstants.KEY_MESSAGE_EXPIRY) != null) {
				// A non-numeric MESSAGE_EXPIRY value throws NumberFormatException, and the whole
				// message is discarded below.
				activityTTVO.setMsgExpiry(Integer
						.parseInt((String) data
								.get(ActivityReportConstants.KEY_MESSAGE_EXPIRY)));
			} else {
				activityTTVO.setMsgExpiry(message.expiry);
			}
			activityTTVO.setFeedback(message.feedback);
			activityTTVO.setIsDummyMessage(true);

		} catch (NumberFormatException nfe) {
			// Log as a warning and discard the parsed data
			logger.warn(CLASS_NAME + METHOD_NAME + nfe.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME + nfe.getMessage(), nfe);
			activityTTVO = null;
		} 
		catch (ArrayIndexOutOfBoundsException aobe) {
			// This gets thrown if the buffer for the MQMD is invalid. Log as a
			// warning and discard the parsed data
			logger.warn(CLASS_NAME + METHOD_NAME + aobe.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME + aobe.getMessage(), aobe);
			activityTTVO = null;
		} 

		return activityTTVO;
	}

	/**
	 * Reads the message data from a dummy message. If it contains a JMS XML
	 * header, only the data following the header is used.
	 * 
	 * @param message
	 * @return Map object with the data extracted from the message data
	 */
	private static Map loadDummyMessageData(MQMessage message) {
		String METHOD_NAME = "loadDummyMessageData ";
		Map map = new HashMap();

		String data  = null;
		
		try{
			// Reads from the current position, which the caller sets to 0, through the whole data
			// length.
			data = message.readStringOfByteLength(message.getDataLength());
			if(data == null){
				return map;
			}
			
			// Only text after the first "</jms>" is kept and trimmed. A body without the tag is
			// used whole.
			if(data.indexOf(ActivityReportConstants.MQ7_JMS_HEADER_END) > -1){
				data = data.substring(data.indexOf(ActivityReportConstants.MQ7_JMS_HEADER_END) + ActivityReportConstants.MQ7_JMS_HEADER_END.length()).trim();
			}	
		}
		catch(IOException ioe){
			logger.warn(ioe.getMessage());
			logger.debug(ioe);	
			return map;
		}

		
		if (null != data) {
			String[] keys = data
					.split(ActivityReportConstants.KEY_SEPARATOR);
			String[] keyValue = null;
			for (int i = 0; i < keys.length; i++) {
				// Entries with no "=" or an empty value produce fewer than two parts and are
				// skipped. A repeated key keeps its last value.
				keyValue = keys[i].split(ActivityReportConstants.KEY_VALUE_SEPARATOR);
				if (keyValue.length > 1) {
					map.put(keyValue[0], keyValue[1]);
				}
			}
		}

		return map;
	}

	/**
	 * Subtracts the local zone and daylight offsets, where the daylight offset is taken at the
	 * current instant, not at putTime. Example: in a zone at +60 minutes with no daylight saving,
	 * a putTime of 3,600,000 becomes 0.
	 */
	public static long convertTimeinMillisToGMT(long putTime) {
		Calendar cal1 = new GregorianCalendar();
		// Get the current system time zone from Calendar object and calculate
		// putTime as time in GMT
		// remove the offset from GMT.
		cal1.setTimeInMillis(putTime - cal1.get(Calendar.ZONE_OFFSET)
				- cal1.get(Calendar.DST_OFFSET));
		return cal1.getTimeInMillis();
	}

	public static long getCurrentTimeInGMTMillis() {
		// Shifts the current clock by the same offsets as the put time, so the two can be
		// compared.
		return convertTimeinMillisToGMT(System.currentTimeMillis());
	}

	public static void main(String[] args) {
		MQQueue q = null;

		// MQOO_INQUIRE | MQOO_INPUT_SHARED | MQOO_FAIL_IF_QUIESCING
		int openOptions = 8226;

		MQEnvironment.hostname = "203.0.113.10";
		MQEnvironment.channel = "SYSTEM.AUTO.SVRCONN";
		MQEnvironment.port = 4421;

		try {
			MQQueueManager qmgr = new MQQueueManager("QM1");
			q = qmgr.accessQueue("SYSTEM.ADMIN.ACTIVITY.QUEUE", openOptions);

			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// MQGMO_FAIL_IF_QUIESCING
			gmo.options = CMQC.MQGMO_FAIL_IF_QUIESCING;

			q.getCurrentDepth();

			// Runs once, so it reads one message per run.
			for (int i = 0; i < 1; i++) {
				System.out
						.println("-------------- Start of proceesing activity message "
								+ (i + 1) + " --------------");
				MQMessage message = new MQMessage();
				q.get(message, gmo);

				ActivityReportParser parser = new ActivityReportParser();
				System.out.println(parser.parseMessage(message));
				System.out
						.println("-------------- End of proceesing activity message "
								+ (i + 1) + " --------------\n\n\n");

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If the queue manager connect or the queue open fails, q is still null and the
				// NullPointerException is caught and printed here.
				q.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
}
