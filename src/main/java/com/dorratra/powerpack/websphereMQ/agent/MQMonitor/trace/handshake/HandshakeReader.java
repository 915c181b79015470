/*
 * Thread that consumes handshake messages from client agents. Each outer pass drops the previous
 * connection, blocks in HandshakeQM until connected, opens the queue, then reads until a get
 * throws. Each message carrying a client agent name registers that name in the shared
 * MQClientAgentsHolder and asks the writer to send this agent's status to that one client. When
 * the queue cannot be opened, it waits a minute and reconnects.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.MQUtilities;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

import java.io.IOException;

public class HandshakeReader extends Thread implements
		HandshakeConstants {
	private static Logger logger = Logger.getLogger(HandshakeReader.class);
	private static final String CLASS_NAME = "HandshakeReader.";

	/**
	 * The queue name is read once, when the class loads.
	 */
	private static String queuename = TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE;

	/**
	 * Shared input lets other readers open the same queue. Fail-if-quiescing makes gets end when
	 * the queue manager shuts down.
	 */
	private static int OPEN_READ_OPTIONS = MQC.MQOO_INPUT_SHARED
			| MQC.MQOO_INQUIRE | MQC.MQOO_FAIL_IF_QUIESCING;

	private HandshakeWriter writer = null;
	private MQClientAgentsHolder mqClients = null;
	private HandshakePacket packet = null;
	private String agentName = null;

	/**
	 * This connection is owned by this thread and replaced on every outer pass.
	 */
	private MQQueueManager handshakeQM = null;

	public HandshakeReader(String agentName, String threadName,
			HandshakeWriter writer) {
		super(threadName);
		this.agentName = agentName;
		this.mqClients = MQClientAgentsHolder.getInstance();
		this.writer = writer;
		// The packet is a shared singleton, so it keeps the agent name of whichever caller created
		// it first.
		this.packet = HandshakePacket.getInstance(agentName);
	}

	public void run() {
		String METHOD_NAME = "run ";
		logger
				.info(CLASS_NAME
						+ METHOD_NAME
						+ "Started the handshake reader thread ");

		// The outer loop never exits. Each pass closes the old connection before asking for a new
		// one.
		while (true) {
			if (handshakeQM != null)
				try {
					logger
							.info(CLASS_NAME
									+ METHOD_NAME
									+ "Closing old handshake queuemanager connection for reader");
					// A failure here is ignored because the connection is replaced right after.
					handshakeQM.disconnect();
					handshakeQM.close();
				} catch (MQException mqe) {
					// consume this as nothing to do if there was a problem in
					// closing the connection
				}
			// Blocks, retrying once a minute, until a connection exists.
			handshakeQM = HandshakeQM.establishHandshakeQM();

			if (handshakeQM != null) {
				MQQueue readQueue = createQueueHandle(handshakeQM);
				if (null != readQueue) {
					try {
						// This loop ends only when readMessage throws. A null result, from a
						// timeout or an inhibited queue, just reads again.
						while (true) {
							MQMessage message = readMessage(readQueue);
							if (message != null) {
								logger
										.debug(CLASS_NAME
												+ METHOD_NAME
												+ "A Message read from handshake queue: "
												+ queuename);
								try {
									processMessage(message);
								} catch (IOException ioe) {
									logger
											.warn(CLASS_NAME
													+ METHOD_NAME
													+ "Wrong type of message received from queue: "
													+ queuename
													+ " for handshake. Skipping the message."
													+ " Make sure that no other application other the "
													+ "CA Introscope uses the queue.");
								}
							}
						}
					} catch (MQException mqe) {
						if (mqe.completionCode == MQConstants.MQCC_FAILED
								&& mqe.reasonCode == MQConstants.MQRC_GET_INHIBITED)
							logger.error(CLASS_NAME + METHOD_NAME
									+ "Handshake queue "
									+ TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE
									+ " is get inhibited. Not able to read the handshake message"
									+ " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'. ");

						// After the queue is closed, control falls back to the outer loop, which
						// reconnects.
						if (null != readQueue)
							try {
								readQueue.close();
							} catch (MQException mqex) {
								// consume this as nothing to do if there was a
								// problem in closing the connection
							}
					}
				} else {
					logger
							.error(CLASS_NAME
									+ METHOD_NAME
									+ "Problem in getting queue connection for reading from handshake queue: "
									+ TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE
									+ " but, queue manager connection was fine. "
									+ "Check if the queue exist in the queuemanager or queuename given "
									+ "in the property files is correct. "
									+ " Going to sleep for "
									+ MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION
									+ " milliseconds before trying again.");
					// Waits a minute before the outer loop reconnects and retries opening the
					// queue.
					try {
						sleep(MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION);
					} catch (InterruptedException e) {
						logger
								.debug(CLASS_NAME
										+ METHOD_NAME
										+ "Handshake writer thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
					}
				}
			}
		}
	}

	/**
	 * Reads one text line. A name found after the client marker is registered and answered
	 * immediately. A NullPointerException from the writer is logged at debug and dropped, so the
	 * registration still stands.
	 */
	private void processMessage(MQMessage message) throws IOException {
		String METHOD_NAME = "processMessage ";
		String text = message.readLine();

		if (text != null) {
			String mqClientAgentName = packet.extractMQClientAgentName(text);
			if (mqClientAgentName != null) {
				mqClients.addMQClientAgentName(mqClientAgentName);
				
				try {
					writer
							.writeMessageToMQClientAgents(new String[] { mqClientAgentName });
				} catch (NullPointerException npe) {
					logger.debug(CLASS_NAME
							+ METHOD_NAME
							+ "The queue connection to queue:"
							+ queuename
							+ " for sending handshake message is not yet available. So not able to send the my transaction trace status message to agent "
							+ mqClientAgentName
							+ ". Nothing to worry. In normal ping cycle the agent will be informed about the status");
				}
			} else {
				logger
						.warn(CLASS_NAME
								+ METHOD_NAME
								+ "Wrong type of message received from queue: "
								+ queuename
								+ " for handshake. Skipping the message."
								+ " Make sure that no other application is using the queue");
			}
		}
	}

	/**
	 * Returns null instead of throwing, and the caller treats null as "queue not openable".
	 */
	private static MQQueue createQueueHandle(MQQueueManager handshakeQM) {
		String METHOD_NAME = "createQueueHandle ";
		MQQueue handshakeQueueReader = null;
		try {
			handshakeQueueReader = handshakeQM.accessQueue(queuename,
					OPEN_READ_OPTIONS);
			logger.info(CLASS_NAME + METHOD_NAME
					+ "Successful read connection to queue: " + queuename
					+ " for handshake");
			return handshakeQueueReader;
		} catch (MQException mqe) {
			logger.error(CLASS_NAME + METHOD_NAME
					+ "Problem in creating connection to queue: " + queuename
					+ " for handshake. " + mqe.getMessage());
			logger.debug(CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
			return null;
		}
	}

	/**
	 * Uses a new message each call because a get overwrites its fields. The message ID is set to
	 * this agent's name, and the default match options then return only messages whose ID matches
	 * it. Returns null when nothing arrives within the wait or when the queue is get-inhibited.
	 * Any other MQ failure is rethrown so run reconnects.
	 */
	private MQMessage readMessage(MQQueue queue) throws MQException {
		String METHOD_NAME = "readMessage ";
		try {
			MQMessage message = new MQMessage();
			message.messageId = agentName.getBytes();
			MQGetMessageOptions gmo = getGMO();
			queue.get(message, gmo);
			return message;
		} catch (MQException mqe) {
			if (mqe.completionCode == MQConstants.MQCC_FAILED
					&& mqe.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE) {
				return null;
			} else if (mqe.completionCode == MQConstants.MQCC_FAILED
					&& mqe.reasonCode == MQConstants.MQRC_GET_INHIBITED) {
				logger
						.error(CLASS_NAME
								+ METHOD_NAME
								+ "Handshake queue "
								+ TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE
								+ " is get inhibited. Not able to read the handshake message."
								+ " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'."
								+ " Going to suspend the reading for "
								+ MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION
								+ " milliseconds.");
				logger.debug(CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
				// The one-minute pause keeps a get-inhibited queue from being polled in a tight
				// loop.
				try {
					Thread.sleep(MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION);
				} catch (Exception ex) {
					//consume this as nothing to do if there was a problem in sleeping
				}

				closeQueue(queue);
				queue = createQueueHandle(handshakeQM);
				return null;
			} else {
				logger.error(CLASS_NAME + METHOD_NAME
						+ "Problem in reading from queue: " + queuename
						+ " for handshake. " + mqe.getMessage());
				logger.debug(CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
				throw mqe;
			}
		}
	}

	/**
	 * Null-tolerant. A close failure is only logged, with its reason name.
	 */
	private void closeQueue(MQQueue mqQueue) {
		String METHOD_NAME = "closeQueue ";
		try {
			if (mqQueue != null) {
				mqQueue.close();
			}
		} catch (MQException mqe) {
			logger.debug(CLASS_NAME + METHOD_NAME
					+ "An MQException has occured. Reason Code: "
					+ mqe.reasonCode + " "
					+ MQUtilities.getReasonName(mqe.reasonCode));
			logger.debug(CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
		}
	}

	/**
	 * Waits up to MESSAGE_READ_WAIT, which is five minutes, per get, and stops waiting if the
	 * queue manager is quiescing.
	 */
	private MQGetMessageOptions getGMO() {
		MQGetMessageOptions gmo = new MQGetMessageOptions();
		gmo.waitInterval = MESSAGE_READ_WAIT;
		gmo.options = MQC.MQGMO_WAIT | MQC.MQGMO_FAIL_IF_QUIESCING;
		return gmo;
	}
}
