/*
 * Keeps one reader of the activity queue alive for a configured queue manager and host, looping
 * forever: connect, pass the connection to QueueBrowserUtil.mqReadActivityMessage, then tear down
 * and wait before trying again. Each pass raises the shared all-queue-managers-up flag in
 * TraceManager only when the connected count matches MQMonitor.numberOfMonitoredQMs, and lowers it
 * once reading returns or connecting fails.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.ibm.mq.MQQueueManager;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.ConfigurationInstance;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQMonitor;

/**
 * Here is where we will read the tracing information available in the activity queue.
 * 
 * @see Thread
 */
public class MQActivityQueueReader implements Runnable {

	private static Logger logger = Logger.getLogger (MQActivityQueueReader.class);

	private static final String CLASS_NAME = "MQActivityQueueReader.";

	private String qmgrName;
	private String hostName;
	private long delayTime;
	
	private MQQueueManager mqQueueManager;
	private String threadName;
	private ConfigurationInstance configInstance;

	public MQActivityQueueReader (ConfigurationInstance configInstance) {
		
		this.configInstance = configInstance;

		this.qmgrName = configInstance.getConfiguredQueueManagerName();
		this.hostName = configInstance.getHost();

		this.delayTime = configInstance.getSleepInterval();

		// Name of the thread that builds this reader, not of the one that later runs it; it is
		// what identifies this reader to TraceManager.setAllQMUpFlag.
		threadName = Thread.currentThread().getName();
	}

	public void run(){
		String METHOD_NAME = "run ";
		while (true) {
			logger.debug (CLASS_NAME + METHOD_NAME + "Starting thread to read activity reports from activity queue of configuration instance: " + qmgrName + "|" + hostName);
			// Passing false returns a fresh connection kept out of the shared map, while the call
			// also stores a separate cached connection under the configured and real names.
			mqQueueManager = MQQMConnectionManager.mqConnect(configInstance, false);
			if (mqQueueManager != null) {
				QueueBrowserUtil qBrowser = new QueueBrowserUtil();	
				logger.debug (CLASS_NAME + METHOD_NAME + "Started thread to read activity reports from activity queue of configuration instance: " + qmgrName + "|" + hostName);
				// The all-up flag is set only while every monitored queue manager has an open
				// connection in the shared map.
				if (MQQMConnectionManager.numberOfQueueManagers() == MQMonitor.numberOfMonitoredQMs) {
					TraceManager.setAllQMUpFlag (true, threadName);
				}
				qBrowser.mqReadActivityMessage(mqQueueManager, qmgrName, configInstance);
			} 
			else {
				logger.warn (CLASS_NAME + METHOD_NAME + "Could not connect to configuration instance: " + qmgrName + "|" + hostName + " to read the activity reports from activity queue. Will try to connect to the configuration instance after " + (delayTime/1000) + " seconds");
			}
			TraceManager.setAllQMUpFlag (false, threadName);
			// Disconnects and drops the cached entry under the configured name; mqDisconnect then
			// closes this reader's own connection, and does nothing when connecting failed and it
			// is null.
			MQQMConnectionManager.removeQManager(qmgrName, hostName);
			MQQMConnectionManager.mqDisconnect(mqQueueManager);

			try {
				Thread.sleep(delayTime);
			} 
			catch (InterruptedException ire) {
				logger.debug (CLASS_NAME + METHOD_NAME + ire.getMessage(), ire);
			}
		} // While(true) ends here
	}
}
