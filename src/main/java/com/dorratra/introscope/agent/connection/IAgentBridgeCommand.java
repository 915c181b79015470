package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;

/**
 * A command run against the agent's bridge on the server.
 */
public interface IAgentBridgeCommand {

    /**
     * Throwing here leads to onAgentCommandCompletion with status 2.
     */
    void handleAgentCommand(IAgentBridgeService agentBridgeService) throws Exception;

    /**
     * @param status 0 when the command ran, 1 when there was no bridge to run it on, 2 when it threw
     */
    void onAgentCommandCompletion(int status);
}
