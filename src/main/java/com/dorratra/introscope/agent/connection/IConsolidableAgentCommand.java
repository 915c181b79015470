package com.dorratra.introscope.agent.connection;

/**
 * A command whose queued instances of the same key are merged into one.
 */
public interface IConsolidableAgentCommand {

    /**
     * @return the key under which commands are merged; null means the command is not merged
     */
    String getKey();

    /**
     * Folds the given command, which has the same key, into this one.
     */
    void merge(IConsolidableAgentCommand command);
}
