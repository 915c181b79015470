package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration.MQDiscoveryConfig;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration.MQDiscoveryConfigCleanup;

/**
 * This thread cleans up the MQ discovery configuration objects 
 *
 */
public class MQShutdownThread extends Thread{

	private static Logger logger = Logger.getLogger(MQShutdownThread.class);
    
	/**
	 * This method cleans up the MQ objects created by the discovery
	 * configuration when cleanup is enabled 
	 */
	@Override
	public void run(){
		logger.debug("MQ Monitor Discovery Configuration cleaning up ...");
		cleanUp();
		logger.debug("MQ Monitor Discovery Configuration complete.");
	}
	
	/**
	 * Removes the discovery-created MQ objects only when cleanup is enabled and its settings
	 * instance exists.
	 */
	void cleanUp() {
		if (MQDiscoveryConfigCleanup.isCleanup()) {
			MQDiscoveryConfigCleanup  mqDscvrConfClean = MQDiscoveryConfigCleanup.getInstance();
			if (mqDscvrConfClean != null) {

				MQDiscoveryConfig ceateMQConfig = MQDiscoveryConfig
						.getInstance();
				ceateMQConfig.removeMQConfigObjects(
						mqDscvrConfClean.getHostName(),
						mqDscvrConfClean.getPort(),
						mqDscvrConfClean.getChannelName(),
						mqDscvrConfClean.getQmProp());
			}
		}
	} 

}
