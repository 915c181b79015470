/*
 * Keeps one static, process-wide map from server URL to server instance, shared by every caller.
 * Adding a second instance with a URL already present replaces the first and logs a warning.
 * Failure-count and connection-status updates look the instance up by URL and change it in place.
 * After destroyServerInstanceCollector the map is null, and getEMSServerInstances then returns
 * null.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.dorratra.org.apache.log4j.Logger;

import java.util.HashMap;

public class TibcoEMSServerCollector {

	private static Logger logger = Logger
			.getLogger(TibcoEMSServerCollector.class);
	private static HashMap EMSServerInstances = new HashMap();

	public static HashMap getEMSServerInstances() {
		return EMSServerInstances;
	}

	public static void addServerInstance(TibcoEMSServerInstance server) {
		String serverURL = server.getServerURL();
		TibcoEMSServerInstance srv = (TibcoEMSServerInstance) EMSServerInstances
				.put(serverURL, server);

		if (srv != null) {
			logger.warn("Ignoring listed server "
					+ srv.getServerName()
					+ " as a duplicate. We have "
					+ server.getServerName()
					+ " configured to monitor the same server.");
		}
	}

	public static void increaseFailureCount(String serverURL) {
		// With an empty map the call only logs and returns, leaving nothing changed.
		if (((EMSServerInstances)).size() == 0) {
			logger.warn("Server is connected to update failure count");
			return;
		}
		TibcoEMSServerInstance server = (TibcoEMSServerInstance) EMSServerInstances
				.get(serverURL);
		server.increaseFailureCount();
		// The put stores the same reference under the same key, so the map itself is unchanged;
		// the update happened on the instance.
		EMSServerInstances.put(serverURL, server);
	}

	public static void setConnectionStatus(String serverURL, boolean isConnected) {
		if (((EMSServerInstances)).size() == 0) {
			logger.warn("Server is connected to update failure count");
			return;
		}
		TibcoEMSServerInstance server = (TibcoEMSServerInstance) EMSServerInstances
				.get(serverURL);
		server.setConnectionStatus(isConnected);
		EMSServerInstances.put(serverURL, server);
	}

	public static void destroyServerInstanceCollector() {
		if (EMSServerInstances != null) {
			EMSServerInstances.clear();
			EMSServerInstances = null;
		}
	}

}
