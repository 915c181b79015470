package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

	/**
	 * <p>
	 * Concrete implementation of an {@link IApplicationFeedbackChannel},
	 * which provides an {@link IModuleFeedbackChannel} implementation onto a log4j log, and methods
	 * for turning verbose mode on and off for that log on the fly.
	 * </p>
	 */
	public class ApplicationFeedback extends ABufferedApplicationFeedbackChannel
		{
		/**
		 * A single instance of the listener for our loggers.
		 */
		IConfigurationListener listener;
		
		/**
		 * Constructor. Creates a logger with the given name.
		 * For unbuffered logging only, or for buffered logging only
		 * if you know for sure there is at least one configuration block
		 * somewhere that will configure the BufferingLog4J dependency.
		 * @param applicationName the <b>application</b> name. Be very careful
		 * in choosing this. It is not meant to indicate the module, class, or method
		 * reporting the statement, since none of these are necessarily enabled
		 * to make it out of the code.
		 * @param moduleName name of the module.
		 */
		public ApplicationFeedback(final String applicationName, final String moduleName)
			{
			super(applicationName, moduleName);
			}
		
		/**
		 * Constructor. Creates a logger with the given name.
		 * For unbuffered logging only, or for buffered logging only
		 * if you know for sure there is at least one configuration block
		 * somewhere that will configure the BufferingLog4J dependency.
		 * @param applicationName the <b>application</b> name. Be very careful
		 * in choosing this. It is not meant to indicate the module, class, or method
		 * reporting the statement, since none of these are necessarily enabled
		 * to make it out of the code.
		 */
		public ApplicationFeedback(final String applicationName)
			{
			// With a null module the channel is dynamic: its category is the application name
			// alone, and each message picks its logger from its own module.
			super(applicationName, null);
			}
		
		/**
		 * Constructor. Creates a logger with the given name.
		 * This application feedback also provides a facility
		 * for buffered logging through its IBufferedApplicationFeedbackChannel 
		 * interface.
		 * @param applicationName the <b>application</b> name. Be very careful
		 * in choosing this. It is not meant to indicate the module, class, or method
		 * reporting the statement, since none of these are necessarily enabled
		 * to make it out of the code.
		 * @param enableBuffering If true, enable buffered logging on the channel.
		 */
		public ApplicationFeedback(final String applicationName, final boolean enableBuffering)
			{
			// Same as the three-argument form with a null module.
			this(applicationName, null, enableBuffering);
			}
		
		/**
		 * Constructor. Creates a logger with the given name.
		 * This application feedback also provides a facility
		 * for buffered logging through its IBufferedApplicationFeedbackChannel 
		 * interface.
		 * @param applicationName the <b>application</b> name. Be very careful
		 * in choosing this. It is not meant to indicate the module, class, or method
		 * reporting the statement, since none of these are necessarily enabled
		 * to make it out of the code.
		 * @param moduleName name of the module.
		 * @param enableBuffering If true, enable buffered logging on the channel.
		 */
		public ApplicationFeedback(final String applicationName, final String moduleName, final boolean enableBuffering)
			{
			super(applicationName, moduleName);
			
			// Buffering is switched on only after the superclass has finished building the logger
			// and the lock.
			setShouldBuffer(enableBuffering);
			}
		
		/**
		 * Establishes the IntervalHeartbeat instance to track the log4j properties
		 * configuration file of this Particular instance of the task.
		 * @param configurationFile location of the configuration file to be loaded.
		 * @param heartbeat IntervalHeartbeat instance watching this file
		 */
		public final void setConfiguration(final String configurationFile, final IntervalHeartbeat heartbeat)
            {
            // The watcher gets this channel so that it has a channel to report on.
            final ConfigurationWatcher watcher = new ConfigurationWatcher(heartbeat, new FileBasedResource(configurationFile), this);
            // This listener is given no resource reference, unlike the form taking true below.
            this.listener = new WilyLog4JConfigureAndWatchHelper(null);
            // The field keeps only the most recently created listener; calling this again replaces
            // the reference.
            watcher.addConfigurationListener(listener);
            }
		
		/**
		 * Establishes the IntervalHeartbeat instance to track the log4j properties
		 * configuration file of this Particular instance of the task.
		 * @param configurationFile location of the configuration file to be loaded.
		 * @param heartbeat IntervalHeartbeat instance watching this file
		 * @param referenceResourceLocation If true, the listener is handed the configuration resource.
		 */
		public final void setConfiguration(final String configurationFile, final IntervalHeartbeat heartbeat, final boolean referenceResourceLocation)
            {
			// False gives exactly the two-argument behaviour.
			if (!referenceResourceLocation) {
				this.setConfiguration(configurationFile, heartbeat);
			}else {
				// One resource object is shared by the watcher and the listener, so both refer to
				// the same file.
				final IResource configurationResource = new FileBasedResource(configurationFile);
	            final ConfigurationWatcher watcher = new ConfigurationWatcher(heartbeat, configurationResource, this);
	            this.listener = new WilyLog4JConfigureAndWatchHelper(configurationResource);
	            watcher.addConfigurationListener(listener);
			}
            }
		}
