package com.dorratra.introscope.agent.connection;

/**
 * A unit of work that the connection manager's queues run against the server.
 */
public interface IAgentCommand {

    /**
     * Exceptions propagate to whichever queue runs the command.
     */
    void handleAgentCommand() throws Exception;
}
