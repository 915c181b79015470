package com.dorratra.introscope.agent.debug;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * A Heartbeat behavior for debug mode. This should be used only when the agent is initialized in debug mode.
 */
public class DebugModeHeartbeatBehavior implements ITimestampedRunnable
{
    protected final IAgent fAgent;

    public DebugModeHeartbeatBehavior(IAgent agent)
    {
        fAgent = agent;
    }

    /**
     * {@inheritDoc}
     */
    public void ITimestampedRunnable_execute(long nowInMillis)
    {
        IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();

        // Start and finish messages are always logged, even when writing debug info throws, so
        // each poll shows up as a pair in the feedback.
        feedback.info("Debug mode poll starting");

        try 
        {
            fAgent.IAgent_writeDebugInfo(fAgent.IAgent_getModuleFeedback());
        }
        catch (Exception e)
        {
            fAgent.IAgent_safeReportError("Debug mode poll encountered exception", e);
        }
        
        feedback.info("Debug mode poll finished");
    }

}
