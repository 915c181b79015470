/*
 * Applies one fixed attribute change to a local queue through a PCF CHANGE_Q request, chosen by a
 * key string. Every outcome is recorded through setQMRecord on the QueueManagerProperties of the
 * current call, as either "Successful" with the new value or "Failed" with "Not Changed". The
 * maximum depth depends on the platform kind that MQVerifier.checkQMPlatform stores.
 */
package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.IOException;

public class QueueAdmin {
	/**
	 * Shared static state, replaced at the start of each changeQueueAttribute call so that
	 * logFailure can write to the same record.
	 */
	private static QueueManagerProperties qmProp;

	/**
	 * Keys are matched without case. A key matching none of the five sends a request carrying only
	 * the name and type.
	 */
	public static void changeQueueAttribute(QueueManagerProperties qmProperties, PCFMessageAgent agent, String key, String name) {
		PCFMessage request;
		boolean result = true;
		qmProp = qmProperties;
		String value = "";
		try {
			request = new PCFMessage(MQConstants.MQCMD_CHANGE_Q);
			request.addParameter(MQConstants.MQCA_Q_NAME, name);
			request.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_LOCAL);
			if (key.equalsIgnoreCase("Max queue depth")) {
				// getQmPlatform must not return null. Only "NormalQM" gets 999999999, so an NSK or
				// VMS queue manager gets 650000.
				if (qmProperties.getQmPlatform().equalsIgnoreCase("NormalQM")) {
					request.addParameter(MQConstants.MQIA_MAX_Q_DEPTH, 999999999);
					value = String.valueOf("999999999");
				} else {
					request.addParameter(MQConstants.MQIA_MAX_Q_DEPTH, 650000);
					value = String.valueOf(650000);
				}
			}
			if (key.equalsIgnoreCase("Shareability")) {
				request.addParameter(MQConstants.MQIA_SHAREABILITY, MQConstants.MQQA_SHAREABLE);
				value = "Shareable";
			}
			if (key.equalsIgnoreCase("Put Message")) {
				request.addParameter(MQConstants.MQIA_INHIBIT_PUT, MQConstants.MQQA_PUT_ALLOWED);
				value = "Allowed";
			}
			if (key.equalsIgnoreCase("Get Message")) {
				request.addParameter(MQConstants.MQIA_INHIBIT_GET, MQConstants.MQQA_GET_ALLOWED);
				value = "Allowed";
			}
			if (key.equalsIgnoreCase("Default input open option")) {
				request.addParameter(MQConstants.MQIA_DEF_INPUT_OPEN_OPTION, MQConstants.MQOO_INPUT_SHARED);
				value = "Input shared";
			}

			PCFMessage[] responses = agent.send(request);
			// A non-OK reply prints the reason code and records a failure without an exception
			// message.
			if (responses[0].getCompCode() == MQConstants.MQCC_OK) {
				qmProperties.setQMRecord(name, "Queue", key, "NC", value, "Successful");
			} else {
				result = false;
				Columnist.printLineToConsole(new StringBuilder().append("Failed [Reason code: ").append(responses[0].getReason()).append("]").toString());
				logFailure(name, key, null);
			}
		} catch (PCFException e) {
			logFailure(name, key, e);
		} catch (MQException e) {
			logFailure(name, key, e);
		} catch (IOException e) {
			logFailure(name, key, e);
		}

	}

	/**
	 * The failure record is always written; the exception message is printed only when one is
	 * passed.
	 */
	private static void logFailure(String name, String key, Exception ex) {
		qmProp.setQMRecord(name, "Queue", key, "NC", "Not Changed", "Failed");
		if (ex != null)
			Columnist.printLineToConsole(ex.getMessage());
	}
}
