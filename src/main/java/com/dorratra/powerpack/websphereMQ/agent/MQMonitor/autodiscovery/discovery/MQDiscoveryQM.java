package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.ibm.mq.MQQueueManager;
import com.dorratra.org.apache.log4j.Logger;

/**
 * This class which has got the static methods which are called
 * by other classes in autodiscovery module
 */
public class MQDiscoveryQM implements MQDiscoveryDataConstants  {

	private static Logger logger = Logger.getLogger(MQDiscoveryQM.class);
	private static final String CLASS_NAME = "MQDiscoveryQM.";

	/**
	 * Static and synchronized: only one thread at a time can attempt the connection, and callers
	 * block until it succeeds.
	 */
	public static synchronized MQQueueManager establishAutoDiscoverQM() {
		// respective method name for error logging purpose
		final String METHOD_NAME = "establishAutoDiscoverQM ";
		MQQueueManager autoDiscoverQM = null;

		//loop counter for connection attempts
		long countQueueConnection = 0;
		do {
			countQueueConnection++;
			
			//get the queue manager object. 
			autoDiscoverQM = MQDiscoveryConnector.getQueueManager();
			
			//if the queue manager object is not null then it is 
			//a successful connection. So stop here and return. 
			if (autoDiscoverQM != null) {
				// Only the successful return leaves the loop; every failure sleeps 60 seconds and
				// tries again with no limit.
				countQueueConnection = 0;
				break;
			}
			//no queue manager yet: log the failure and retry
			//after a sleep
			try {
				// Attempts 1 to 9 are all logged.
				if (countQueueConnection < 10) {
					//for the first 10 attempts the error
					//is logged every time
					logger.error(CLASS_NAME
							+ METHOD_NAME
							+ "Attempt #"
							+ countQueueConnection
							+ ". Problem in getting connection to queue manager "
							+ MQDiscoveryConnector.getSb()
									.toString()
							+ " for autdiscovery. "
							+ "Going to sleep for "
							+ 60000
							+ " milliseconds before trying again.");
				} else if (countQueueConnection % 60 == 10) {
					//after the 10th attempt the error is logged
					//only every 60th attempt
					logger.error(CLASS_NAME
							+ METHOD_NAME
							+ "******************** Attempt #"
							+ countQueueConnection
							+ ". Problem in getting connection to queue manager "
							+ MQDiscoveryConnector.getSb()
									.toString()
							+ " for autdiscovery. "
							+ "Going to sleep for "
							+ 60000
							+ " milliseconds before trying again."
							+ " Will not print this message for every attempt."
							+ " Message will be printed for every next 60th attempt ~ at 1 hour interval."
							+ "**********************");
				}
				// Any exception, including an interrupt during sleep, is ignored and the loop
				// retries.
				Thread.sleep(60000L);
			} catch (Exception ex) {
				// ignore
			}
		} while (true);
		return autoDiscoverQM;
	}
}
