/*
 * Limits transaction trace sampling to a configured number of samples in each fixed interval of
 * seconds. initIfNeccessary fetches the agent's config heartbeat, feedback channel and
 * configuration manager, and registers three hot properties whose setters feed the internal update
 * methods. It falls back to 1 sample per 120 seconds when the stored values are not positive. Each
 * update removes the registered heartbeat behavior and registers a new TimesliceCountdownBehavior,
 * whose counter the heartbeat refills every interval. Callers ask samplingCountdownNotExpired
 * before sampling, and each call uses up one unit of the countdown. All state is static and shared
 * across threads.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * Maps the transaction trace sampling properties (samples per interval, sampling interval
 * and the sampling enabled flag) to a countdown behavior registered with the agent's
 * configuration heartbeat.
 *
 */
public class SamplingHelper
{
    
    /**
     * Interval length in seconds; it stays 0 until a property or an update sets it, and
     * initIfNeccessary turns a nonpositive value into 120.
     */
    private static long fSamplingIntervalInSeconds;
    
    /**
     * Samples allowed per interval; it is likewise 0 until set, and initIfNeccessary reverts it to
     * 1 when it is not positive.
     */
    private static int fSamplesPerInterval;
    
    /**
     * Countdown of the currently registered behavior, read by samplingCountdownNotExpired; it is
     * null until the first behavior is created.
     */
    private static TimesliceCountdownBehavior fCountdownBehavior;
    
    private static IntervalHeartbeat fHeartbeat;
    
    private static IModuleFeedbackChannel fFeedback;
    
    /**
     * Handle returned by addBehavior, kept so the behavior can be removed before a replacement is
     * registered or when sampling stops.
     */
    private static IRegisteredBehavior fSamplingBehaviorNode;
    
    /**
     * Becomes true when either sampling key is present in the agent's indexed properties or a hot
     * update supplies a positive value.
     */
    private volatile static boolean fSamplingBehaviorSetInAgentProfileProperties = false;
    
    /**
     * Set before the setup work so later calls return at once; it is reset on
     * AgentNotAvailableException so a later call tries again.
     */
    private volatile static boolean fInitialize = false;
    
    /**
     * Defaults to enabled and is written only by the hot enabled property.
     */
    private volatile static boolean fSamplingPropertyEnabled = true;
  
    private static IAgent fAgent;
    
    public static void initIfNeccessary() {
        if (fInitialize)
            return;
        fInitialize = true;
        
        try
        {
            fAgent = AgentShim.getAgent();
            IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
            IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
            IndexedProperties indexedProperties = fAgent.IAgent_getIndexedProperties();
            
            IntervalHeartbeat hb = fAgent.IAgent_getConfigHeartbeat();
            
            fHeartbeat = hb;
            fFeedback = feedback;
            ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
                 
            if (cm != null)
            {
                // Registering the hot properties here wires their setters to the internal update
                // methods, which replace the heartbeat behavior.
                defineConfigurationProperties(cm, fAgent.IAgent_getModule(),feedback, localizer);
            }
            else
            {
                feedback.warn("Sampling properties could not be initialized because the configuration manager was not found");
            }
            
            // The presence of either key in the profile counts as explicit configuration; the two
            // info messages report the values held at this point.
            if (indexedProperties.getProperty("introscope.agent.transactiontracer.sampling.perinterval.count") != null || indexedProperties.getProperty("introscope.agent.transactiontracer.sampling.interval.seconds") != null)
            {
                fSamplingBehaviorSetInAgentProfileProperties = true;
                                    
                fFeedback.info(localizer.IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Sampling_Interval_Set_Message",String.valueOf(fSamplingIntervalInSeconds)));
                fFeedback.info(localizer.IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Samples_Per_Interval_Set_Message",String.valueOf(fSamplesPerInterval)));
            }
            
            // Guards against a value that was never set or was set to zero: for example, with no
            // property applied the field is still 0 and becomes 1.
            if (fSamplesPerInterval <= 0)
            {
                fFeedback.warn("Bad value for introscope.agent.transactiontracer.sampling.perinterval.count, reverting to default");
                fSamplesPerInterval = 1;
            }
            if (fSamplingIntervalInSeconds <= 0)
            {
                fFeedback.warn("Bad value for introscope.agent.transactiontracer.sampling.interval.seconds, reverting to default");
                fSamplingIntervalInSeconds = 120L;
            }
        }
        catch (AgentNotAvailableException e)
        {
            fInitialize = false;
        }
    }
    
    public static boolean isSamplingSetInAgentProperties()
    { 
        return fSamplingBehaviorSetInAgentProfileProperties;
    }
    
    private static void defineConfigurationProperties(ConfigurationManager configManager,Module module,IModuleFeedbackChannel feedback,IStringLocalizer localizer)
    {
        // Define hot configuration properties
        configManager.add(
                new PositiveIntegerConfigurationProperty(
                        "introscope.agent.transactiontracer.sampling.perinterval.count",
                        new Integer(1),
                        "Hot_Property_Configuration_Property",
                        feedback,
                        module,
                        localizer)
                    {
                        public void set(Object value)
                        {
                            int val = ((Integer)value).intValue();
                            
                            // Nonpositive values are ignored here, so the previous count and
                            // behavior stay in place.
                            if (val > 0)
                            {
                                // A hot change marks sampling as configured even when the profile
                                // did not set it.
                                fSamplingBehaviorSetInAgentProfileProperties = true;
                                updateSamplesPerIntervalInternal(((Integer)value).intValue());
                            }
                        }
                    });
        
        configManager.add(
                new PositiveLongConfigurationProperty(
                        "introscope.agent.transactiontracer.sampling.interval.seconds",
                        new Long(120L),
                        "Hot_Property_Configuration_Property",
                        feedback,
                        module,
                        localizer)
                    {
                        public void set(Object value)
                        {
                            long val = ((Long)value).longValue();
                            
                            // As with the count, a nonpositive interval leaves the current
                            // interval and behavior unchanged.
                            if (val > 0)
                            {
                                fSamplingBehaviorSetInAgentProfileProperties = true;
                                updateSamplingDurationInternal(((Long)value).longValue());
                            }
                        }
                    });
        
        configManager.add(
                new BooleanConfigurationProperty(
                        "introscope.agent.transactiontracer.sampling.enabled",
                        java.lang.Boolean.TRUE,
                        feedback,
                        module,
                        localizer)
                {
                    // Disabling stops the countdown; enabling again recreates it if one had been
                    // registered before.
                    public void set(Object newValue)
                    {
                        // The prior state is kept so that the behavior is rebuilt only when the
                        // flag flips from false to true.
                        boolean wasEnabled = fSamplingPropertyEnabled;
                        fSamplingPropertyEnabled = ((Boolean)newValue).booleanValue();
                        
                        if (!fSamplingPropertyEnabled)
                        {
                            stopSampling();
                        }
                        else if (!wasEnabled && fSamplingBehaviorNode != null)
                        {
                            // stopSampling leaves fSamplingBehaviorNode set, so a non-null handle
                            // here means a behavior existed before; the new one starts with a full
                            // countdown.
                            createSamplingBehaviorNode();
                        }
                    }           
                });
    }
    
	
    private static void createSamplingBehaviorNode()
    {
        // When sampling is disabled nothing is registered, and both fields keep their old
        // references.
        if (isSamplingEnabled()) {
            fCountdownBehavior = new TimesliceCountdownBehavior(fSamplesPerInterval);
            // The period passed is the interval times 1000, so 120 seconds becomes 120000 ms; each
            // run of the behavior refills the countdown.
            fSamplingBehaviorNode = 
                fHeartbeat.addBehavior(fCountdownBehavior, "TT Sampling Per Interval",true, fSamplingIntervalInSeconds*1000, true);
        }
    }
    

    /**
     * Returns true if sampling is enabled for this agent, false otherwise.
     * @return true if sampling is enabled, false otherwise
     */
    public static boolean isSamplingEnabled()
    {
    	return fSamplingPropertyEnabled;
    }
    

	/**
     * Updates the configured sampling interval, in seconds.
     * 
     * The default sampling interval is 120 seconds, unless reconfigured
     * by this method, or setting the
     * introscope.agent.transactiontracer.sampling.interval.seconds
     * configuration property.
     * 
     * @param samplingInterval the interval, in seconds
     */
    public static void updateSamplingDuration(long samplingInterval)
    {
        // Setup runs on first use so that the heartbeat and the stored values exist before the
        // behavior is replaced.
        initIfNeccessary();
        
        updateSamplingDurationInternal(samplingInterval);
    }
    
    private static void updateSamplingDurationInternal(long samplingInterval)
    {
        // The assertion flags a nonpositive interval; the if below still skips such a value and
        // keeps the current setting.
        Assertion.wilyAssert(samplingInterval > 0);
        
        if(samplingInterval > 0) {
            
            // Removing the old behavior before registering the new one keeps a single countdown on
            // the heartbeat, and because the new countdown starts full, a change restarts the
            // current budget.
            if(fSamplingBehaviorNode != null) {
                fHeartbeat.removeBehavior(fSamplingBehaviorNode);
            }
            
        	fSamplingIntervalInSeconds = samplingInterval;
            createSamplingBehaviorNode();
        }
    }

	/**
     * Stops the sampling behavior that has been configured
     */

    public static void stopSampling()
    {
       // This only unregisters the behavior: fCountdownBehavior and fSamplingBehaviorNode keep
       // their references, and a countdown left in place is no longer refilled.
       fHeartbeat.removeBehavior(fSamplingBehaviorNode);
    }

	/**
     * Updates the number of samples to trace per sampling interval.
     * 
     * Sampling defaults to one transaction per interval, unless reconfigured
     * by this method, or setting the
     * introscope.agent.transactiontracer.sampling.perinterval.count
     * configuration property.
     * 
     * @param samplesPerInterval the number of transactions to trace per sampling interval.
     */
    public static void updateSamplesPerInterval(int samplesPerInterval)
    {
        // Same first-use setup as updateSamplingDuration before the countdown is rebuilt.
        initIfNeccessary();
        
        updateSamplesPerIntervalInternal(samplesPerInterval);
    }

    private static void updateSamplesPerIntervalInternal(int samplesPerInterval)
    {
        Assertion.wilyAssert(samplesPerInterval > 0);
        
        if( samplesPerInterval > 0 ) {
            
            if(fSamplingBehaviorNode != null) {
                fHeartbeat.removeBehavior(fSamplingBehaviorNode);
            }
            
        	// For example, a value of 3 creates a countdown starting at 3, which allows three true
        	// results per interval.
        	fSamplesPerInterval = samplesPerInterval;
            createSamplingBehaviorNode();
        }
    }

	/**
     * Returns true if the current sampling countdown is greater than zero. 
     *  
     * @return true if the sampling countdown behavior has not yet expired, or false
     *  otherwise (either zero has been reached or sampling is disabled).
     */
    public static boolean samplingCountdownNotExpired()
    {
     	// Returns false when sampling is disabled or before any behavior exists; otherwise each
     	// call decrements the counter, so callers should ask only when they are about to sample.
     	return (isSamplingEnabled() && fCountdownBehavior != null) ? fCountdownBehavior.hasNotExpired() : false;
    }

	/**
	 * The counter is shared by the sampling threads, which decrement it, and the heartbeat, which
	 * resets it each interval.
	 */
	private static final class TimesliceCountdownBehavior implements ITimestampedRunnable
    {
        
        /**
         * volatile so that a reset made on the heartbeat thread is seen by the calling threads.
         */
        private volatile int fCountdown;
        private int fInitialCountdownValue;
        
        public TimesliceCountdownBehavior( int initialValue )
        {
            fInitialCountdownValue = initialValue;
            fCountdown = initialValue;
        }
        
        public boolean hasNotExpired()
        {
            // The post-decrement compares the value from before the decrement: starting at 2,
            // calls see 2, 1 and 0 and return true, true and false, and the counter keeps going
            // below zero until the next reset.
            int countdownVal = fCountdown--;
            return countdownVal > 0;
        }
        
        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            // Refills to the initial value however far below zero the counter has gone.
            fCountdown = fInitialCountdownValue;
        }
        
    }
}
