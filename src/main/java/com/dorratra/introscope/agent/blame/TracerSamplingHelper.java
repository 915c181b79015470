package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Decides which tracer invocations are skipped. The counter and settings are static, so every
 * instance shares one sampling schedule.
 */
public final class TracerSamplingHelper
{
    
    private IAgent fAgent;

    /** Property name for max sample rate - samples of 1/int - 1/10, 1/20, 1/50 and so on  */
    private static final String kSamplingMaxRateProperty = "introscope.agent.tracer.sampling.maxrate";
    /** Property name for initial period - we sample 1/1 for this many iterations at the start */
    private static final String kSamplingInitialPeriodProperty = "introscope.agent.tracer.sampling.initial.period";
    /** Property name for inital reset period - we reset the counter after this many iterations */
    private static final String kSamplingResetPeriodProperty = "introscope.agent.tracer.sampling.reset.period";

    private static final int kSamplingMaxRateDefault = 10;
    private static final int kSamplingInitialPeriodDefault = 100;
    private static final int kSamplingResetPeriodDefault = 10000;

    /**
     * The fields are volatile so that hot configuration changes are seen by tracing threads
     * without locking.
     */
    private static volatile int sSamplingMaxRate = kSamplingMaxRateDefault;
    private static volatile int sSamplingInitialPeriod = kSamplingInitialPeriodDefault;
    private static volatile int sSamplingResetPeriod = kSamplingResetPeriodDefault;
    private static volatile int sSamplingCounter = 0;

    private Module fModule;
    private IModuleFeedbackChannel fFeedback;

    public TracerSamplingHelper(IAgent agent)
    {
        fAgent = agent;
        ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
        fFeedback = fAgent.IAgent_getModuleFeedback();
        fModule = fAgent.IAgent_getModule();

        IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
        cm.add(new PositiveIntegerConfigurationProperty(kSamplingMaxRateProperty, new Integer(kSamplingMaxRateDefault), fFeedback, fModule, localizer)
        {
            // Any change to a setting restarts the schedule at full sampling.
            public void set(Object value)
            {
                sSamplingMaxRate = ((Integer)value).intValue();
                sSamplingCounter = 0;
            }
        });

        cm.add(new PositiveIntegerConfigurationProperty(kSamplingInitialPeriodProperty, new Integer(kSamplingInitialPeriodDefault), fFeedback, fModule, localizer)
        {
            public void set(Object value)
            {
                sSamplingInitialPeriod = ((Integer)value).intValue();
                sSamplingCounter = 0;
            }
        });

        cm.add(new PositiveIntegerConfigurationProperty(kSamplingResetPeriodProperty, new Integer(kSamplingResetPeriodDefault), fFeedback, fModule, localizer)
        {
            public void set(Object value)
            {
                sSamplingResetPeriod = ((Integer)value).intValue();
                sSamplingCounter = 0;
            }
        });

    }

    public boolean getSamplingSkipFlag(IBlameStack stack)
    {

        // Only stacks that implement ISamplingStack carry a skip flag. For any other stack the
        // answer is always "do not skip".
        if (stack instanceof ISamplingStack)
        {
            ISamplingStack ss = (ISamplingStack)stack;
            return ss.getSetSamplingSkipFlag();
        }
        else
        {
            return false;
        }
    }

    public void setSamplingSkipFlag(IBlameStack stack, boolean flag)
    {
        if (stack instanceof ISamplingStack)
        {
            ISamplingStack ss = (ISamplingStack)stack;
            ss.setSetSamplingSkipFlag(flag);
        }
    }

    /**
     * Returns true when this invocation should be skipped.
     */
    public boolean checkSamplingCounter()
    {
        // Guards the modulo below against a rate of zero.
        if (sSamplingMaxRate == 0)
        {
            return false;
        }

        int samplingRate = 1;

        // We increment the sampling counter and check if it's time to reset it
        if (sSamplingCounter > sSamplingResetPeriod)
        {
            // Once past the reset period, the counter restarts and so goes back through the
            // full-sampling start phase.
            sSamplingCounter = 0;
        }

        sSamplingCounter++;
        
        // We start at 1/1 and scale down to 1/sSamplingMaxRate over the
        // next sSamplingInitialPeriod iterations of the counter
        if (sSamplingCounter <= sSamplingInitialPeriod)
        {
            // In start phase.
            samplingRate = 1;
        }
        else if (sSamplingCounter <= (2 * sSamplingInitialPeriod))
        {
            // This is the sampling rate when we are ramping up from full sampling rate to the configured sampling rate.
            samplingRate = sSamplingMaxRate * (sSamplingCounter - sSamplingInitialPeriod) / sSamplingInitialPeriod;
            // Early in the ramp the division rounds down to 0. With maxrate 10 and initial period
            // 100, counter 105 gives 10*5/100 = 0, which is raised to 1. Counter 150 gives 5.
            if (samplingRate < 1)
            {
                samplingRate = 1;
            }
        }
        else
        {
            // Settled on maximum sampling for the next sSamplingResetPeriod iterations.
            samplingRate = sSamplingMaxRate;
        }

        // With a rate of 10, only every tenth counter value is sampled.
        if (sSamplingCounter % samplingRate != 0)
        {
            return true; // skip
        }
        else
        {
            if (fFeedback.isDebugEnabled(fModule))
            {
                fFeedback.debug(fModule, "Tracer Sampling Counter is " + sSamplingCounter + ", current rate is " + samplingRate);
            }
            return false;
        }
    }

    public void resetSamplingCounter()
    {
        sSamplingCounter = 0;
    }

    /** Set a tracer on the invocation data used for sampling */
    public boolean setSamplingTracer(InvocationData data, int tracerIndex)
    {
        return data.setSamplingTracer(tracerIndex);
    }
}
