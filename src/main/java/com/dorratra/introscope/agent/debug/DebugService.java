/*
 * Agent service named "Debug" whose start step reads the boolean property
 * introscope.agent.debug.activate and, only when it is true, registers the debug heartbeat
 * behavior through DebugModeActivator, logging a message before and after.
 */
package com.dorratra.introscope.agent.debug;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.util.Map;

public final class DebugService extends ASimpleService
{

    /**
     * Construct a new service object.
     */

    public DebugService()
    {
        super("Debug");
    }

    protected void doStartService(IAgent agent, Map properties)
    {
        IndexedProperties props = agent.IAgent_getIndexedProperties();
        Assertion.wilyAssert(props != null);

        boolean debugModeOn = props.getBooleanProperty("introscope.agent.debug.activate");

        if (debugModeOn)
        {
            try
            {
                agent.IAgent_getModuleFeedback().info("Activating debug mode");
                DebugModeActivator.activateDebugMode(agent);
                agent.IAgent_getModuleFeedback().info("Debug mode activated");
            }
            catch (Exception e)
            {
                // Any exception from activation is reported and swallowed, so a failed debug setup
                // does not abort service startup; the "activated" message is skipped in that case.
                agent.IAgent_safeReportError("Failed to activate debug mode", e);
            }
        }
    }

}
