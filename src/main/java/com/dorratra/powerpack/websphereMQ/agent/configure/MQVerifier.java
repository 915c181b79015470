/*
 * Checks a queue manager over a PCF agent and creates any missing local queues. checkCPTQueue is
 * the entry point, and it branches on the queue manager type. For the handshake queue manager it
 * only makes sure the handshake queue exists. For any other queue manager it first resolves the
 * dead-letter queue, prompting on the console when none is defined. It then inquires each
 * configured queue name and creates the ones that are absent. checkQMPlatform records the platform
 * kind that QueueAdmin later reads, and every PCF or I/O error is printed and swallowed rather
 * than thrown.
 */
package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MQVerifier {
	/**
	 * One reader over standard input is shared by every console prompt in this class, so buffered
	 * keystrokes stay with a single reader across calls.
	 */
	private static BufferedReader	reader	= new BufferedReader(new InputStreamReader(System.in));

	/**
	 * The handshake queue manager returns early, so it gets no dead-letter queue handling and no
	 * configured queue list. The dead-letter queue is resolved before the loop, so qmProperties
	 * holds the DLQ, or has been prompted for it, before any queue is created.
	 */
	public static void checkCPTQueue(QueueManagerProperties qmProperties, PCFMessageAgent agent) {
		PCFMessage request;
		PCFMessage[] responses;
		String[] names;
		if (qmProperties.isHandShakeQM()) {
			checkHandShakeQueue(agent);
			return;
		}
		setDLQForQueueManager(agent, qmProperties);
		// Raw list whose elements are cast to String below; an empty list means only the DLQ step
		// runs.
		ArrayList QueuesToChange = qmProperties.getQMCPTQueues();
		boolean result = true;
		for (int i = 0; i < QueuesToChange.size(); i++) {
			String queueName = (String) QueuesToChange.get(i);
			// Inquire whether a local queue with this name exists
			request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q_NAMES);
			request.addParameter(MQConstants.MQCA_Q_NAME, queueName);
			request.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_LOCAL);
			try {
				responses = agent.send(request);
				// An absent or empty name list means no local queue matches. For example,
				// inquiring a name that is not defined returns length 0 and leads to creation.
				names = (String[]) responses[0].getParameterValue(MQConstants.MQCACF_Q_NAMES);
				if ((names == null) || (names.length == 0)) {
					Columnist.printLine(queueName + " does not exist, creating " + queueName + ".");
					createCPTQueues(agent, queueName);
				}
			} catch (PCFException e) {
				// A failure is only printed, and the loop goes on with the next queue name.
				logFailure(e);
			} catch (MQException e) {
				logFailure(e);
			} catch (IOException e) {
				logFailure(e);
			}
		}
	}

	/**
	 * Sends CREATE_Q with only a name and the local type, so every other attribute comes from the
	 * queue manager's defaults. Success is reported only on MQCC_OK, and a non-OK reply without an
	 * exception prints nothing.
	 */
	private static void createCPTQueues(PCFMessageAgent agent, String queueName) {
		PCFMessage request;
		PCFMessage[] responses;
		request = new PCFMessage(MQConstants.MQCMD_CREATE_Q);
		request.addParameter(MQConstants.MQCA_Q_NAME, queueName);
		request.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_LOCAL);
		try {
			responses = agent.send(request);
			if (responses[0].getCompCode() == MQConstants.MQCC_OK)
				Columnist.printLine("Created " + queueName + " successfuly.");
		} catch (PCFException e) {
			logFailure(e);
		} catch (MQException e) {
			logFailure(e);
		} catch (IOException e) {
			logFailure(e);
		}
	}

	private static void logFailure(Exception e) {
		Columnist.printLineToConsole(e.getMessage());
	}

	/**
	 * A non-blank DLQ already on the queue manager is stored in qmProperties. A blank one starts a
	 * prompt, and an empty answer abandons the change. Otherwise the user must confirm through
	 * MQConfigurationSetup.askUserInput, and the queue manager is then changed. Any failure leaves
	 * the DLQ in qmProperties unset.
	 */
	private static void setDLQForQueueManager(PCFMessageAgent agent, QueueManagerProperties qmProperties) {
		PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q_MGR);
		int[] attrs = { MQConstants.MQCA_DEAD_LETTER_Q_NAME };
		request.addParameter(MQConstants.MQIACF_Q_MGR_ATTRS, attrs);
		try {
			PCFMessage[] responses = agent.send(request);

			// A non-OK inquiry leaves the DLQ unset without a message.
			if (responses[0].getCompCode() != MQConstants.MQCC_OK)
				return;
			String DLQName = (String) responses[0].getParameter(MQConstants.MQCA_DEAD_LETTER_Q_NAME).getValue();
			// MQ returns character attributes padded with blanks, so trimming turns an unset DLQ
			// name into an empty string.
			DLQName = DLQName.trim();
			if ((DLQName == null) || (DLQName.length() == 0)) {
				Columnist.printLine("No Dead Letter Queue has defined for " + qmProperties.getQMName() + ".");
				System.out.print("Enter the name of Dead Letter Queue to set:");
				// readLine gives null at end of input, which is handled the same as an empty
				// answer.
				String usrDLQ = reader.readLine();
				if ((usrDLQ == null) || (usrDLQ.length() == 0)) {
					Columnist.printLineToConsole("No Queue name is given to set Dead Letter queue(DLQ), DLQ related changes will not be made on "
							+ qmProperties.getQMName() + ".");
					return;
				}
				usrDLQ = usrDLQ.trim();
				boolean result = MQConfigurationSetup.askUserInput("Dead Letter Queue (DLQ)", usrDLQ, qmProperties.getQMName(), qmProperties);

				if (result) {
					request = new PCFMessage(MQConstants.MQCMD_CHANGE_Q_MGR);
					request.addParameter(MQConstants.MQCA_DEAD_LETTER_Q_NAME, usrDLQ);
					responses = agent.send(request);
					// The DLQ is stored in qmProperties only after the queue manager accepts the
					// change.
					if (responses[0].getCompCode() == MQConstants.MQCC_OK) {
						Columnist.printLine("'DLQ' property has set to : " + usrDLQ);
						qmProperties.setDLQueue(usrDLQ);
					}
					return;
				}
				Columnist.printLineToConsole("Dead Letter Queue has not set , DLQ related changes will not be made on " + qmProperties.getQMName() + ".");
				return;
			}

			qmProperties.setDLQueue(DLQName.trim());
		} catch (PCFException e) {
			logFailure(e);

			return;
		} catch (MQException e) {
			logFailure(e);
			return;
		} catch (IOException e) {
			logFailure(e);
			return;
		}
	}

	/**
	 * Any platform other than NSK or VMS marks the queue manager as "NormalQM", and QueueAdmin
	 * then uses a maximum depth of 999999999 instead of 650000. A non-Integer value or an error
	 * leaves the platform field unchanged.
	 */
	public static void checkQMPlatform(QueueManagerProperties qmProperties, PCFMessageAgent agent) {
		PCFMessage request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q_MGR);
		int[] attrs = { MQConstants.MQIA_PLATFORM };
		request.addParameter(MQConstants.MQIACF_Q_MGR_ATTRS, attrs);
		try {
			PCFMessage[] responses = agent.send(request);
			PCFParameter resParam = responses[0].getParameter(MQConstants.MQIA_PLATFORM);
			Object value = resParam.getValue();

			if ((value instanceof Integer)) {
				int intValue = ((Integer) value).intValue();
				if ((intValue != MQConstants.MQPL_NSK) && (intValue != MQConstants.MQPL_VMS))
					qmProperties.setQmPlatform("NormalQM");
			}
		} catch (PCFException e) {
			logFailure(e);
		} catch (MQException e) {
			logFailure(e);
		} catch (IOException e) {
			logFailure(e);
		}
	}

	/**
	 * Runs the same inquire-then-create step as checkCPTQueue, but for the single handshake queue
	 * name held in Constants. QMProperties.addHandShakeQMProperties fills that name from the
	 * handshake.queue property.
	 */
	private static void checkHandShakeQueue(PCFMessageAgent agent) {
		PCFMessage request;
		PCFMessage[] responses;
		String[] names;
		request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q_NAMES);
		request.addParameter(MQConstants.MQCA_Q_NAME, Constants.CA_WILY_HANDSHAKE_QUEUE);
		request.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_LOCAL);
		try {
			responses = agent.send(request);
			names = (String[]) responses[0].getParameterValue(MQConstants.MQCACF_Q_NAMES);
			if ((names == null) || (names.length == 0)) {
				Columnist.printLine(Constants.CA_WILY_HANDSHAKE_QUEUE + " does not exist, creating " + Constants.CA_WILY_HANDSHAKE_QUEUE + ".");
				createCPTQueues(agent, Constants.CA_WILY_HANDSHAKE_QUEUE);
			}
		} catch (PCFException e) {
			logFailure(e);
		} catch (MQException e) {
			logFailure(e);
		} catch (IOException e) {
			logFailure(e);
		}
	}
}
