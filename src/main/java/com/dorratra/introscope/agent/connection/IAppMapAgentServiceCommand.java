package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;

/**
 * A command run against the server's application map service.
 */
public interface IAppMapAgentServiceCommand {

    /**
     * Throwing here leads to onAgentCommandCompletion with status 2.
     */
    void handleAgentCommand(IAppMapAgentService appMapAgentService) throws Exception;

    /**
     * @param status 0 when the command ran, 1 when there was no service to run it on, 2 when it threw
     */
    void onAgentCommandCompletion(int status);
}
