/*
 * Registers a debug heartbeat behavior on the agent's common heartbeat under a fixed name, passing
 * 10 * 1000 = 10000 ms; the private constructor leaves the static method as the only entry point.
 */
package com.dorratra.introscope.agent.debug;

import com.dorratra.introscope.agent.IAgent;

public class DebugModeActivator
{
    public static final int kDebugPollInMillis = 10 * 1000;
    public static final String kDebugModeHeartbeatBehaviorName = "Debug Mode Poller";

    // can't create one of these
    private DebugModeActivator()
    {
    }

    public static void activateDebugMode(IAgent agent)
    {
        agent.IAgent_getCommonHeartbeat().addBehavior(new DebugModeHeartbeatBehavior(agent), kDebugModeHeartbeatBehaviorName,
                                                      true, kDebugPollInMillis, false);
    }
}
