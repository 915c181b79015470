/*
 * Runs one background thread that, every 30 seconds, restarts any EMS server that has failed too
 * often or lost its connection, and then reports last-check metrics. Monitor threads report
 * failures through the Observer callback, which raises the failure count in the shared server map
 * from TibcoEMSServerCollector. Get the instance from the static accessor, then call
 * startController once.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.dorratra.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class TibcoEMSController extends Thread implements Observer {
	private static Logger logger = Logger.getLogger(TibcoEMSController.class);
	/**
	 * Created lazily by getTibcoEMSController and shared by every caller.
	 */
	private static TibcoEMSController tibcoEMSController;
	/**
	 * Read only after each 30-second sleep, so setting it stops the loop up to 30 seconds later
	 * and never partway through a cycle.
	 */
	private boolean threadStopSignal;

	private TibcoEMSController() {
		this.setName("EMSMonitor Controller");
	}
	
	public void startController() {
		// A Thread object can be started only once; a second call throws
		// IllegalThreadStateException.
		this.start();
		logger.debug("Started monitoring monitoring threads/Servers");
	}

	public static TibcoEMSController getTibcoEMSController() {
		if (tibcoEMSController == null) {
			tibcoEMSController = new TibcoEMSController();
		}
		logger.debug("Controller is set up successfuly.");
		return tibcoEMSController;
	}

	public void run() {
		while (true) {
			monitorFailureCounts();
			TibcoEMSMetricReporter.reportLastCheck();
			try {
				Thread.sleep(30000);

				// An interrupt during sleep jumps to the catch and skips this check, so the next
				// cycle starts at once.
				if (threadStopSignal)
				{
					break;
				}
			}
			catch (InterruptedException exception) {
				continue;
			}
		}
	}

	public void setThreadStopSignal(boolean threadStopSignal) {
		this.threadStopSignal = threadStopSignal;
	}
	
	public void scheduleThreads() {
		HashMap emsServerList = TibcoEMSServerCollector.getEMSServerInstances();
		Iterator emsServerIterator = emsServerList.keySet().iterator();
		TibcoEMSConnectionManager connectionManager = TibcoEMSConnectionManager.getConnectionManager();

		while (emsServerIterator.hasNext()) {
			// Values are fetched by the key's string form, so the map has to be keyed by strings
			// such as the server URL used in update.
			TibcoEMSServerInstance server = (TibcoEMSServerInstance) emsServerList.get(emsServerIterator.next().toString());

			TibcoEMSThreadBuilder.scheduleThreads(server,connectionManager.getStoredEMSConnection(server));
		}
	}

	/**
	 * The observed monitor thread must pass its TibcoEMSServerInstance as the argument; the count
	 * is raised and the server is stored again under its URL.
	 */
	public void update(Observable monitoredThread, Object serverInstance) {
		TibcoEMSServerInstance server = (TibcoEMSServerInstance) serverInstance;
		server.increaseFailureCount();
		String serverURL = server.getServerURL();
		TibcoEMSServerCollector.getEMSServerInstances().put(serverURL,server);
	}

	public void monitorFailureCounts() {
		HashMap emsServerList = TibcoEMSServerCollector.getEMSServerInstances();
		TibcoEMSConnectionManager connectionManager = TibcoEMSConnectionManager.getConnectionManager();

		Iterator iterator = emsServerList.keySet().iterator();

		while (iterator.hasNext()) {
			TibcoEMSServerInstance server = (TibcoEMSServerInstance) emsServerList.get(iterator.next().toString());
			String serverID = server.toString();

			int currentFailureCount = server.getFailureCount();
			int maxFailureCount = server.getMAX_FAILURE_COUNT();
			boolean connectionStatus = server.isConnectionStatus();

			// Example: with the limit of 3 set below, a server whose count reached 3 is restarted
			// even though it is still connected.
			if ((currentFailureCount >= maxFailureCount)	|| (!connectionStatus)) {
				logger.warn("Connection failure has occured for EMS server on "	+ serverID);
				logger.warn("Restarting connection for EMS server on " + serverID);
				
				// The state and threads are reset, and the failure and backup metrics are sent,
				// before the restart and rescheduling.
				server.setConnectionStatus(false);
				server.setFailureCount(0);
				server.clearAllthreads();
				server.setMAX_FAILURE_COUNT(3);
				TibcoEMSMetricReporter.reportFailedServerMetric(server);
				TibcoEMSMetricReporter.reportBackupServerStatus(server);
				
				connectionManager.restartEMSConnection(server);
				TibcoEMSThreadBuilder.scheduleThreads(server,connectionManager.getStoredEMSConnection(server));
			}
		}
	}
}
