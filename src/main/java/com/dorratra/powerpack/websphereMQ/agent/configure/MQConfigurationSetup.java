package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Prepares the queue managers of MQMonitor.properties, and the handshake queue manager, for
 * transaction tracing: creates the activity and handshake queues, sets a dead letter queue, turns
 * activity recording to the queue and makes the queues that hold activity reports big enough,
 * shareable and open for get and put. Prints a report of what it changed.
 * <p>
 * Usage: MQConfigurationSetup [-i on|off] [-p &lt;properties directory&gt;/] [alternateUserId]
 */
public class MQConfigurationSetup {

	/** The queue properties that are set, in report order. */
	private static final String[] QUEUE_PROPERTIES = { "Max queue depth", "Shareability", "Get Message",
			"Put Message", "Default input open option" };

	public static void main(String[] args) {
		ParseArguments.readConfProperties(args);
		ArrayList allQMs = QMProperties.readProperties();
		// A null list ends the setup before any connection is made.
		if (allQMs == null) {
			System.exit(1);
		}
		// The handshake queue manager joins the list, so it gets the platform and queue checks but
		// no attribute changes.
		QMProperties.addHandShakeQMProperties(allQMs);
		// Must run before configure: the queue manager requests are looked up by the property
		// name, "Activity recording".
		preparePCFContexts();

		for (Iterator it = allQMs.iterator(); it.hasNext();) {
			configure((QueueManagerProperties) it.next());
		}
		ReportStatus.reportOverallStatus(allQMs);
		if (ReportStatus.ifAnyChangeFailed(allQMs)) {
			Columnist.printLineToConsole("The configuration has completed.");
			System.exit(0);
		}
		Columnist.printLineToConsole("The configuration has not completed on every queue manager; see the report above.");
		System.exit(1);
	}

	/**
	 * The requests QueueManagerInquiry and QueueManagerAdmin send for each queue manager property.
	 */
	static void preparePCFContexts() {
		PCFMessage inquiry = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q_MGR);
		inquiry.addParameter(MQConstants.MQIACF_Q_MGR_ATTRS, new int[] { MQConstants.MQIA_ACTIVITY_RECORDING });
		PCFContextFactory.QueueManagerInquiryPCFContext.put("Activity recording", inquiry);
		PCFMessage change = new PCFMessage(MQConstants.MQCMD_CHANGE_Q_MGR);
		change.addParameter(MQConstants.MQIA_ACTIVITY_RECORDING, MQConstants.MQRECORDING_Q);
		PCFContextFactory.QueueManagerPCFContext.put("Activity recording", change);
	}

	private static void configure(QueueManagerProperties qmProperties) {
		String configuredName = qmProperties.getQMName();
		PCFMessageAgent agent = PCFConnectionClass.getPCFConnection(qmProperties);
		if (agent == null) {
			qmProperties.setQMName(configuredName);
			qmProperties.setConnectionStatus("Failed");
			return;
		}
		qmProperties.setConnectionStatus("Successful");
		configure(qmProperties, agent);
		PCFConnectionClass.releaseConnection(agent);
	}

	/**
	 * Makes the changes on the queue manager the agent is connected to.
	 */
	static void configure(QueueManagerProperties qmProperties, PCFMessageAgent agent) {
		Columnist.printLineToConsole("Configuring " + qmProperties.getQMName() + "[" + qmProperties.getHostName() + ":"
				+ qmProperties.getPort() + "]");
		// The platform check comes first; targetValue reads getQmPlatform for the depth target.
		MQVerifier.checkQMPlatform(qmProperties, agent);
		MQVerifier.checkCPTQueue(qmProperties, agent);
		if (!qmProperties.isHandShakeQM()) {
			for (Iterator it = Constants.QMAttributeToChange.entrySet().iterator(); it.hasNext();) {
				Map.Entry attribute = (Map.Entry) it.next();
				String property = (String) attribute.getKey();
				// The inquiry stores the record needsChange reads, so it must come before the
				// check.
				QueueManagerInquiry.setPreviousValue(qmProperties, agent, property);
				if (needsChange(qmProperties, qmProperties.getQMName(), property, (String) attribute.getValue())) {
					QueueManagerAdmin.changeQMAttribute(qmProperties, agent, property);
				}
			}
			for (Iterator it = qmProperties.getQMCPTQueues().iterator(); it.hasNext();) {
				String queueName = (String) it.next();
				for (int i = 0; i < QUEUE_PROPERTIES.length; i++) {
					QueueInquiry.setPreviousValue(qmProperties, agent, QUEUE_PROPERTIES[i], queueName);
					if (needsChange(qmProperties, queueName, QUEUE_PROPERTIES[i], targetValue(qmProperties, QUEUE_PROPERTIES[i]))) {
						QueueAdmin.changeQueueAttribute(qmProperties, agent, QUEUE_PROPERTIES[i], queueName);
					}
				}
			}
		}
	}

	/**
	 * The value QueueAdmin sets for a queue property, as QueueInquiry reports it.
	 */
	private static String targetValue(QueueManagerProperties qmProperties, String property) {
		if (property.equals("Max queue depth")) {
			// "NormalQM" gets 999999999, any other platform 650000; the platform must be set by
			// then.
			return qmProperties.getQmPlatform().equalsIgnoreCase("NormalQM") ? "999999999" : "650000";
		}
		if (property.equals("Shareability")) {
			return "Shareable";
		}
		if (property.equals("Default input open option")) {
			return "Input shared";
		}
		// Get Message and Put Message both take "Allowed", as does any property not named above.
		return "Allowed";
	}

	/**
	 * A property is changed when its inquiry succeeded, its value differs from the target and the
	 * user agrees.
	 */
	private static boolean needsChange(QueueManagerProperties qmProperties, String objectName, String property,
			String target) {
		// Records are keyed by object name then property, e.g. "APP.Q" and "Shareability" give
		// "APP.QShareability".
		MQObject record = (MQObject) qmProperties.getQMObjectsRecord().get(objectName.concat(property));
		// No record, or a failed inquiry, means no change; the target compares case-insensitively.
		if (record == null || "Failed".equals(record.getPrevValue()) || target.equalsIgnoreCase(record.getPrevValue())) {
			return false;
		}
		return askUserInput(property, target, objectName, qmProperties);
	}

	/**
	 * Asks whether to set the property of the object to the value; without interaction every change
	 * is made.
	 */
	public static boolean askUserInput(String what, String value, String qm, QueueManagerProperties qmProperties) {
		if (!ParseArguments.isInteractive()) {
			// When not interactive, every differing property is changed.
			return true;
		}
		System.out.print("Set " + what + " of " + qm + " to '" + value + "'? (y/n): ");
		try {
			// Read without a buffer, so no input meant for MQVerifier's prompt is taken.
			StringBuilder answer = new StringBuilder();
			int c;
			// Reads to a newline or the end of input; the "\r" of a CRLF line is removed by trim.
			// An empty or any other answer means no.
			while ((c = System.in.read()) != -1 && c != '\n') {
				answer.append((char) c);
			}
			String trimmed = answer.toString().trim();
			return trimmed.equalsIgnoreCase("y") || trimmed.equalsIgnoreCase("yes");
		} catch (IOException e) {
			Columnist.printLineToConsole(e.getMessage());
			// A read error counts as no.
			return false;
		}
	}
}
