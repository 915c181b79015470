/*
 * Runs the same reconnect loop as the activity queue reader, but passes each connection to
 * QueueBrowserUtil.mqProcessDLQMessage to work through the dead letter queue. A failed connect is
 * logged and retried after the sleep interval.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.ibm.mq.MQQueueManager;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.ConfigurationInstance;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQMonitor;

/**
 * Here is where we will read the tracing information available in the dead letter queue.
 * 
 * @see Thread
 */
public class MQDLQReader implements Runnable {

	private static Logger logger = Logger.getLogger (MQDLQReader.class);

	private static final String CLASS_NAME = "MQDLQReader.";

	private String qmgrName;
	private String hostName;
	private long delayTime;
	
	private MQQueueManager mqQueueManager;
	private String threadName;
	private ConfigurationInstance configInstance;

	public MQDLQReader (ConfigurationInstance configInstance) {
		this.configInstance = configInstance;

		this.qmgrName = configInstance.getConfiguredQueueManagerName();
		this.hostName = configInstance.getHost();

		// Milliseconds, as passed to Thread.sleep; the warning shows it divided by 1000, so 30000
		// is logged as 30 seconds.
		this.delayTime = configInstance.getSleepInterval();

		threadName = Thread.currentThread().getName();
	}

	public void run(){
		String METHOD_NAME = "run ";
		while (true) {
			logger.debug (CLASS_NAME + METHOD_NAME + "Starting thread to read activity reports from DLQ of configuration instance: " + qmgrName + "|" + hostName);
			mqQueueManager = MQQMConnectionManager.mqConnect(configInstance, false);
			if (mqQueueManager != null) {

				QueueBrowserUtil qBrowser = new QueueBrowserUtil();	
				logger.debug (CLASS_NAME + METHOD_NAME + "Started thread to read activity reports from DLQ of configuration instance: " + qmgrName + "|" + hostName);
				// The shared map counts each connection once even though it is stored under both
				// configured and real names, so a match means every monitored queue manager is
				// connected.
				if (MQQMConnectionManager.numberOfQueueManagers() == MQMonitor.numberOfMonitoredQMs) {
					TraceManager.setAllQMUpFlag (true, threadName);
				}
				qBrowser.mqProcessDLQMessage(mqQueueManager, qmgrName, configInstance);
			} 
			else {

				logger.warn (CLASS_NAME + METHOD_NAME + "Could not connect to configuration instance: " + qmgrName + "|" + hostName + " to read activity reports from dead letter queue. Will try to connect to the configuration instance after " + (delayTime/1000) + " seconds");
			}
			MQQMConnectionManager.removeQManager(qmgrName, hostName);
			MQQMConnectionManager.mqDisconnect(mqQueueManager);
			// Lowered after the teardown here, whereas the activity reader lowers it first; either
			// way it is false before the sleep.
			TraceManager.setAllQMUpFlag (false, threadName);

			try {
				Thread.sleep(delayTime);
			} 
			catch (InterruptedException ire) {
				// An interrupt only cuts the wait short; it is logged and the loop reconnects.
				logger.debug (CLASS_NAME + METHOD_NAME + ire.getMessage(), ire);
			}

		}
	}
}
