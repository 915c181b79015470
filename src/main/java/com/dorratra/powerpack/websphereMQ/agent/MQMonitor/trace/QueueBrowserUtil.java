package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.ConfigurationInstance;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.MQUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the activity reports of a queue manager: those of its activity queue, which are taken off
 * the queue, and those its dead letter queue holds, which are only browsed. It also browses a
 * destination queue for a message to tell whether it was consumed.
 */
public class QueueBrowserUtil {
	private static Logger logger = Logger.getLogger(QueueBrowserUtil.class);
	private static final String CLASS_NAME = "QueueBrowserUtil.";

	/** How long one get waits for a message, in ms. */
	private static final int READ_WAIT = 5000;

	/** Destination queues opened for browsing, keyed by queue manager and queue name. */
	private final Map destinationQueues = new HashMap();

	/**
	 * Takes the activity reports off the activity queue and hands them to the trace creator until
	 * the connection fails.
	 */
	public void mqReadActivityMessage(MQQueueManager mqQueueManager, String qmName, ConfigurationInstance configInstance) {
		// Shared input lets other readers open the queue too; each get removes the message.
		readMessages(mqQueueManager, ActivityReportConstants.ACTIVITY_QUEUE_NAME_DEFAULT,
				MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_FAIL_IF_QUIESCING,
				MQConstants.MQGMO_WAIT | MQConstants.MQGMO_FAIL_IF_QUIESCING, qmName, configInstance, null);
	}

	/**
	 * Browses the activity reports that reached the dead letter queue until the connection fails.
	 */
	public void mqProcessDLQMessage(MQQueueManager mqQueueManager, String qmName, ConfigurationInstance configInstance) {
		String METHOD_NAME = "mqProcessDLQMessage ";
		String dlqName;
		try {
			// The attribute comes back blank padded to the full name length, so it is trimmed
			// before the emptiness check.
			dlqName = mqQueueManager.getAttributeString(MQConstants.MQCA_DEAD_LETTER_Q_NAME, MQConstants.MQ_Q_NAME_LENGTH).trim();
		} catch (MQException mqe) {
			logger.warn(CLASS_NAME + METHOD_NAME + "The dead letter queue of " + qmName + " could not be found. Reason Code: " + mqe.reasonCode + " " + MQUtilities.getReasonName(mqe.reasonCode));
			return;
		}
		if (dlqName.length() == 0) {
			logger.debug(CLASS_NAME + METHOD_NAME + qmName + " has no dead letter queue.");
			return;
		}
		// Browsing leaves dead letter messages in place; BROWSE_NEXT moves forward, so each
		// message is seen once while the queue stays open.
		readMessages(mqQueueManager, dlqName, MQConstants.MQOO_BROWSE | MQConstants.MQOO_FAIL_IF_QUIESCING,
				MQConstants.MQGMO_BROWSE_NEXT | MQConstants.MQGMO_WAIT | MQConstants.MQGMO_FAIL_IF_QUIESCING, qmName,
				configInstance, dlqName);
	}

	private void readMessages(MQQueueManager mqQueueManager, String queueName, int openOptions, int getOptions,
			String qmName, ConfigurationInstance configInstance, String dlqName) {
		String METHOD_NAME = "readMessages ";
		MQQueue queue = null;
		try {
			queue = mqQueueManager.accessQueue(queueName, openOptions);
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options = getOptions;
			gmo.waitInterval = READ_WAIT;
			while (true) {
				// A fresh message keeps its ids empty, so the get's default id matching accepts
				// any message.
				MQMessage message = new MQMessage();
				try {
					queue.get(message, gmo);
				} catch (MQException mqe) {
					if (mqe.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE) {
						// An empty wait just waits again; only another error ends the loop, so
						// this call holds its thread until the connection fails.
						continue;
					}
					throw mqe;
				}
				ActivityTransactionTraceVO ttVO = ActivityReportParser.getActivityReportTransaction(message);
				// Anything that is not an activity report is left alone.
				if (ttVO == null || (dlqName != null && !ActivityReportConstants.DLQ_MESSAGE_TYPE.equals(ttVO.getMessageSource()))) {
					continue;
				}
				ttVO.setHostName(configInstance.getHost());
				if (dlqName != null) {
					ttVO.setQueueType(ActivityReportConstants.DLQ_LOCAL);
					ttVO.setDeadLetterQName(dlqName);
				}
				MQTransactionTraceCreator.createTransactionTrace(ttVO);
			}
		} catch (MQException mqe) {
			logger.warn(CLASS_NAME + METHOD_NAME + "Reading " + queueName + " of " + qmName + " stopped. Reason Code: " + mqe.reasonCode + " " + MQUtilities.getReasonName(mqe.reasonCode));
			logger.debug(CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
		} finally {
			// The queue is also closed when the parser or trace creator throws an unchecked
			// exception.
			close(queue);
		}
	}

	/**
	 * Browses the destination queue of the message for it.
	 *
	 * @return the MSG_STATUS_* code of ActivityReportConstants
	 */
	public int mqFindMessage(ActivityTransactionTraceVO ttVO, MQQueueManager qm) {
		String METHOD_NAME = "mqFindMessage ";
		// The key uses the identity of the connection object, so each connection keeps its own
		// browse handles.
		String key = System.identityHashCode(qm) + "|" + ttVO.getQName();
		try {
			MQQueue queue;
			// Opening under the lock stops two threads from opening and caching the same queue
			// twice.
			synchronized (destinationQueues) {
				queue = (MQQueue) destinationQueues.get(key);
				if (queue == null) {
					queue = qm.accessQueue(ttVO.getQName(), MQConstants.MQOO_BROWSE | MQConstants.MQOO_FAIL_IF_QUIESCING);
					destinationQueues.put(key, queue);
				}
			}
			MQMessage message = new MQMessage();
			message.messageId = ttVO.getMessageIDObject();
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// BROWSE_FIRST searches from the head each time, so earlier browses cannot make the
			// message be missed.
			gmo.options = MQConstants.MQGMO_BROWSE_FIRST | MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG | MQConstants.MQGMO_FAIL_IF_QUIESCING;
			gmo.matchOptions = MQConstants.MQMO_MATCH_MSG_ID;
			try {
				// A one-byte buffer is enough because only the message's presence matters; the
				// truncation reason then counts as found.
				queue.get(message, gmo, 1);
			} catch (MQException mqe) {
				if (mqe.reasonCode != MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED) {
					throw mqe;
				}
			}
			return ActivityReportConstants.MSG_STATUS_NOT_CONSUMED;
		} catch (MQException mqe) {
			if (mqe.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE) {
				// A message with an expiry may have expired instead of being consumed.
				return ttVO.getMsgExpiry() == MQConstants.MQEI_UNLIMITED ? ActivityReportConstants.MSG_STATUS_CONSUMED
						: ActivityReportConstants.MSG_STATUS_CONSUMED_OR_EXPIRED;
			}
			if (mqe.reasonCode == MQConstants.MQRC_GET_INHIBITED) {
				return ActivityReportConstants.MSG_STATUS_Q_GET_INHIBITED;
			}
			logger.debug(CLASS_NAME + METHOD_NAME + "Reason Code: " + mqe.reasonCode + " " + MQUtilities.getReasonName(mqe.reasonCode), mqe);
			// Any other error drops the cached handle, so the next call opens the queue afresh.
			synchronized (destinationQueues) {
				close((MQQueue) destinationQueues.remove(key));
			}
			return ActivityReportConstants.MSG_STATUS_UNKNOWN;
		}
	}

	/**
	 * Closes the destination queues opened by mqFindMessage.
	 */
	public void closeDestinationQueueConnections() {
		synchronized (destinationQueues) {
			for (Iterator it = destinationQueues.values().iterator(); it.hasNext();) {
				// Close failures are only logged, so clear still runs.
				close((MQQueue) it.next());
			}
			destinationQueues.clear();
		}
	}

	private static void close(MQQueue queue) {
		if (queue != null) {
			try {
				queue.close();
			} catch (MQException mqe) {
				logger.debug(CLASS_NAME + "close " + mqe.getMessage(), mqe);
			}
		}
	}
}
