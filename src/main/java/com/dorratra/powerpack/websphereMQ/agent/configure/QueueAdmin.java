package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.ibm.mq.MQException;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.IOException;

public class QueueAdmin {
	private static QueueManagerProperties qmProp;

	/**
	 * Changes one queue attribute chosen by key and records the outcome on qmProperties; an
	 * unmatched key still sends the request with no attribute set.
	 */
	public static void changeQueueAttribute(QueueManagerProperties qmProperties, PCFMessageAgent agent, String key, String name) {
		PCFMessage request;
		boolean result = true;
		// The static field lets logFailure record against the last queue manager passed in;
		// concurrent calls would overwrite each other.
		qmProp = qmProperties;
		String value = "";
		try {
			request = new PCFMessage(8);
			request.addParameter(2016, name);
			request.addParameter(20, 1);
			if (key.equalsIgnoreCase("Max queue depth")) {
				// A "NormalQM" platform gets depth 999999999; every other platform gets 650000.
				if (qmProperties.getQmPlatform().equalsIgnoreCase("NormalQM")) {
					request.addParameter(15, 999999999);
					value = String.valueOf("999999999");
				} else {
					request.addParameter(15, 650000);
					value = String.valueOf(650000);
				}
			}
			if (key.equalsIgnoreCase("Shareability")) {
				request.addParameter(23, 1);
				value = "Shareable";
			}
			if (key.equalsIgnoreCase("Put Message")) {
				request.addParameter(10, 0);
				value = "Allowed";
			}
			if (key.equalsIgnoreCase("Get Message")) {
				request.addParameter(9, 0);
				value = "Allowed";
			}
			if (key.equalsIgnoreCase("Default input open option")) {
				request.addParameter(4, 2);
				value = "Input shared";
			}

			PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == 0) {
				// "NC" and the new value are written to the record only on completion code 0.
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

	private static void logFailure(String name, String key, Exception ex) {
		qmProp.setQMRecord(name, "Queue", key, "NC", "Not Changed", "Failed");
		if (ex != null)
			Columnist.printLineToConsole(ex.getMessage());
	}
}
