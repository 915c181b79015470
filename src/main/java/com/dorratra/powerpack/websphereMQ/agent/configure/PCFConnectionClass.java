/*
 * Opens a PCF administration connection to a queue manager in client mode. It builds the
 * connection settings from QueueManagerProperties and takes an optional alternate user id from
 * ParseArguments. On success the name reported by the queue manager is written back into
 * qmProperties. When no channel is configured, the first attempt uses SYSTEM.AUTO.SVRCONN, and
 * after an MQException it retries once on SYSTEM.DEF.SVRCONN. Callers get null when no connection
 * is made and should pair a non-null agent with releaseConnection.
 */
package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.util.Hashtable;

public class PCFConnectionClass {
	public static PCFMessageAgent getPCFConnection(QueueManagerProperties qmProperties) {
		String hostName = qmProperties.getHostName();
		String channelName = qmProperties.getChannelName();
		String cipherSpec = qmProperties.getCipherSpec();
		int port = qmProperties.getPort();
		int ccsid = qmProperties.getCcsid();
		// Records that the channel came from the default, which is the only case where a retry
		// happens.
		boolean default1Channel = false;

		PCFMessageAgent agent = null;
		Hashtable connectProperties = new Hashtable();
		connectProperties.put("hostname", hostName);

		connectProperties.put("port", new Integer(port));
		connectProperties.put("transport", "MQSeries Client");
		connectProperties.put("CCSID", new Integer(ccsid));
		// Expects a non-null channel name; QMProperties supplies an empty string when the channel
		// is not configured.
		if (channelName.length() == 0) {
			channelName = "SYSTEM.AUTO.SVRCONN";
			default1Channel = true;
		}
		connectProperties.put("channel", channelName);
		// The cipher suite is added only when SSL is "enable" and the cipher name was mapped;
		// getSslEnable must not return null.
		if ((qmProperties.getSslEnable().equalsIgnoreCase("enable")) && (cipherSpec != null)) {
			connectProperties.put("SSL Cipher Suite", cipherSpec);
		}
		// A user id and password are added only when a command-line alternate user id was given.
		String alternateUserId = ParseArguments.getAlternateUserId();
		if (alternateUserId != null) {
			connectProperties.put("userID", alternateUserId);
			connectProperties.put("password", "<mq-password>");
		}
		MQQueueManager qmgr = null;
		try {
			// In client mode an empty queue manager name connects to whichever queue manager
			// serves the given host and port. The actual name is read back from the agent below.
			qmgr = new MQQueueManager("", connectProperties);
			agent = new PCFMessageAgent();
			agent.connect(qmgr);
			qmProperties.setQMName(agent.getQManagerName());
		} catch (MQException e) {
			// Objects from the failed attempt are disconnected before any retry, so the retry
			// starts fresh.
			try {
				if (qmgr != null) {
					qmgr.disconnect();
				}
				if (agent != null) {
					agent.disconnect();
					agent = null;
				}
				// Fall back to the default server connection channel when no channel was configured
				if ((default1Channel) && (channelName.equalsIgnoreCase("SYSTEM.AUTO.SVRCONN"))) {
					Columnist.printLineToConsole("Trying to re-connect with SYSTEM.DEF.SVRCONN channel.");
					connectProperties.put("channel", "SYSTEM.DEF.SVRCONN");
					qmgr = new MQQueueManager("", connectProperties);
					agent = new PCFMessageAgent();
					agent.connect(qmgr);
					qmProperties.setQMName(agent.getQManagerName());
				}
			} catch (MQException e1) {
				// Disconnect errors are ignored here, because the method is already reporting a
				// failure; the message printed is the one from the first attempt.
				if (agent != null) {
					try {
						agent.disconnect();
					} catch (MQException me) {
					}
				}
				agent = null;
				Columnist.printLineToConsole("Attemp to connect using SYSTEM.DEF.SVRCONN was failed.");
				Columnist.printLineToConsole(e.getMessage());
			}
		}
		// Null whenever no connection was made, including a failed first attempt on an explicitly
		// configured channel, where no retry is tried.
		return agent;
	}

	/**
	 * Returns false for a null agent or when disconnect throws.
	 */
	public static boolean releaseConnection(PCFMessageAgent agent) {
		boolean result;
		if (agent == null) {
			return false;
		}
		try {
			agent.disconnect();
			result = true;
		} catch (MQException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns null when no connection could be opened; as a side effect getPCFConnection also
	 * stores the name in qmProperties.
	 */
	public static String getQueueManagerName(QueueManagerProperties qmProperties) {
		// The connection opened here is released once the name has been read.
		PCFMessageAgent agent = getPCFConnection(qmProperties);
		if (agent != null) {
			String name = agent.getQManagerName();
			releaseConnection(agent);
			return name;
		}
		return null;
	}

}
