package com.dorratra.util.feedback;

import com.dorratra.util.feedback.backend.IFeedbackBackend;
import com.dorratra.util.feedback.backend.NativeFeedbackBackend;
import com.dorratra.wilyassert.Assertion;

import java.util.Properties;

/**
 * <p>
 * Provides an application feedback channel onto a single logger.
 * </p>
 */

public abstract class AApplicationFeedbackChannel extends ADefaultModuleFeedbackChannel implements IApplicationFeedbackChannel
	{
	/** We only want to initialize our defaults once per-VM. */
	private static final Object sInitLock = new Object();
	
	/**
	 * This flag is guarded by sInitLock and never reset, so only the first channel built in the VM
	 * decides the global output default.
	 */
	private static boolean sInitializedDefaults = false;
	
	/** Possible value into which logged output can be defaulted. */
	public final static String kDefaultToSystemError = "DefaultSystemError";
	/** Possible value into which logged output can be defaulted. */
	public final static String kDefaultToSystemOut = "DefaultSystemOut";

	/**
	 * Constructor. Creates a logger with the given name. For unbuffered logging
	 * only, or for buffered logging only if you know for sure there is at least
	 * one configuration block somewhere that will configure the BufferingLog4J
	 * dependency.
	 * @param applicationName the <b>application</b> name. Be very careful
	 * in choosing this. It is not meant to indicate the module, class, or method
	 * reporting the statement, since none of these are necessarily enabled
	 * to make it out of the code.
	 * 
	 * @param defaultOutputTarget string telling you which WILY-specific default you should use.
	 */
	protected AApplicationFeedbackChannel(final String applicationName, final String moduleName, final String defaultOutputTarget)
		{
		super(applicationName, moduleName);

		// The lock makes the check and the set one step, so two channels built at the same time
		// cannot both apply defaults.
		synchronized (sInitLock)
			{
			//The very first person to initialize us gets to decide everyone else's defaults!
			if (!sInitializedDefaults)
				{
				sInitializedDefaults = true;
				
				// Later channels passing a different target are ignored without notice.
				NativeFeedbackBackend.getNativeFeedbackBackend().setGlobalDefaults(defaultOutputTarget);
				}
			}
		}
	
	/**
	 * Resets our configuration of loggers and appenders to use whatever Properties object
	 * we're handed.
	 */
	public final void setConfiguration(final Properties properties)
		{
		Assertion.wilyAssert(false);
		
		// This replaces the backend configuration for every channel in the VM, not just this one.
		NativeFeedbackBackend.getNativeFeedbackBackend().setGlobalConfiguration(properties);
		}
	

	
	/**
	 * Sets the ROOT logger as verbose. Calling this method also
	 * changes the current channel level to also be verbose.
	 * This is useful for commands that come in with a -v flag,
	 * allowing that flag to be turned on without requiring users
	 * to set up log4J.properties.
	 */
	public final void setRootVerbose()
		{
		// The check and both level changes run under this channel's lock, so concurrent calls on
		// the same channel do the switch and log the message once.
		synchronized (getFeedbackChannelLock())
			{
			final IFeedbackBackend backend = NativeFeedbackBackend.getNativeFeedbackBackend();
			// If the root logger is already verbose or lower, nothing changes, and that includes
			// this channel's own level.
			if (!backend.isRootEnabledFor(SeverityLevel.VERBOSE))
				{
				//TODO: Open this up to lower levels?
				backend.setRootLevel(SeverityLevel.VERBOSE);
				// The channel level is lowered after the root level, so the message below is not
				// filtered out by the channel's own logger.
				this.setLevel(SeverityLevel.VERBOSE);
				verbose("Forced logging to be verbose");
				}
			}
		}

	/**
	 * Verifies whether the given properties object contains
	 * an Apache Log4J configuration. In a production mode,
	 * all Apache Log4J configurations are to be overwritten.
	 * This allows backdoor development configuration 
	 * to be temporarily preserved.
	 * @param properties properties object to scan for
	 * an Apache Log4J configuration.
	 * @return true if there is <b>any</b> residual Log4J
	 * configuration block, false otherwise.
	 */
	public final boolean containsLoggingConfiguration(final Properties properties)
		{
		return NativeFeedbackBackend.getNativeFeedbackBackend().containsLoggingConfiguration(properties);
		}
	}
