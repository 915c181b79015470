/*
 * Polls for auto-discovered queue managers forever, sleeping two minutes between passes. On each
 * pass, if the modifier reports any, the thread rewrites MQDiscovery.list. If that write succeeded
 * and the autodiscovery update setting is "true" (in any case), it then launches the update
 * command.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility.MQDiscoveryUtility;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

/**
 * 
 * This class is used to check the updated properties file for the
 * autodiscovered Qmgrs, this class is activated whenever the discovery process
 * is running 
 * 
 */
public class MQPropertiesThread implements Runnable {

	private static Logger logger = Logger.getLogger(MQPropertiesThread.class);
	private static final String CLASS_NAME = "MQPropertiesThread."; // for
																	// logging

	private long delayTime = 2 * 60 * 1000;

	public void run() {

		final String METHOD_NAME = "run ";
		boolean qmAvilable =false;

		while (true) {

			MQDiscoveryFileModifier propFileModifier = MQDiscoveryFileModifier
					.getInstance();

			// A new pass asks the modifier again, so an empty result just skips to the sleep.
			qmAvilable = propFileModifier
					.setAutoDiscoveredQueueManager();  
			
			if (qmAvilable) {
				
				boolean dscvrFileupdated = MQDiscoveryFileHandler
						.updateDiscoveryProperties("MQDiscovery.list");

                
				// The update runs only when all three conditions hold; a failed file write never
				// triggers it.
				if (null != TraceProperties.MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE  && 
						dscvrFileupdated && 
						("true").equalsIgnoreCase
						(TraceProperties.MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE)) {

					MQDiscoveryUtility discoveryCmd = new MQDiscoveryUtility();
					discoveryCmd.init();
					discoveryCmd.launchMQUpdate("-n",false);
				}
			}
			try { 
				// delayTime is 2*60*1000 = 120,000 ms. An interrupt is logged and the loop carries
				// on, so this thread cannot be stopped by interrupting it.
				Thread.sleep(delayTime);
			} catch (InterruptedException ire) {
				logger.debug(CLASS_NAME+METHOD_NAME+ire.getMessage(),ire);
			}

		}
	}

}
