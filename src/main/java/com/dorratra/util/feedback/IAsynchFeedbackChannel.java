package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.IResource;

/**
 * This interface indicates that the log implementation is asynchronous, which
 * means its records can be written from a timer.
 */
public interface IAsynchFeedbackChannel extends IApplicationFeedbackChannel {

    /**
     * Starts the asynchronous mode, which avoids to block the agent
     * when its backend is somehow too slow. The switch to asynchronous
     * mode may happen after a startup delay.
     *
     * @param heartbeat the IntervalHeartbeat to which to add the async behavior.
     */
    public void addAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat);


    /**
     * @param configurationWatcher the configuration watcher that will detect
     * the configuration updates
     * @param profileResource the log4j configuration properties file. This resource
     * must be dynamic, since it can be updated by the user to fine tune to logging.
     */
    public void setConfiguration(ConfigurationWatcher configurationWatcher, IResource profileResource);


		/**
		 * @param configurationWatcher the configuration watcher that will detect
		 * the configuration updates
		 * @param profileResource the log4j configuration properties file. This resource
		 * must be dynamic, since it can be updated by the user to fine tune to logging.
		 * @param configurationListener the listener to call when a configuration 
		 * change is detected
		 */
		public void setConfiguration(ConfigurationWatcher configurationWatcher, IResource profileResource, IConfigurationListener configurationListener);
    
}
