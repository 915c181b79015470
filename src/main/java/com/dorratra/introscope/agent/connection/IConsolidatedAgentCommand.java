package com.dorratra.introscope.agent.connection;

/**
 * A queued command that can take in later commands of the same key, so that the command queue
 * sends them once.
 */
public interface IConsolidatedAgentCommand extends IAgentCommand {

    /**
     * The added command is then sent as part of this one, not on its own.
     */
    void add(IConsolidatedAgentCommand command);

    /**
     * @return the consolidable command wrapped by this one, or null if it cannot be consolidated
     */
    IConsolidableAgentCommand getConsolidableAgentCommand();
}
