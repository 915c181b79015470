/*
 * Wraps a batch of transaction trace components so they can be handed to the agent bridge later,
 * when something runs the command.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Class to deliver transaction trace data to an agent.
 */
class TransactionAgentCommand implements IAgentCommand {
    private final IAgentBridgeService fAgentBridge;
    private final TransactionComponentData[] fTransactionData;

    public TransactionAgentCommand(final IAgentBridgeService agentBridge, final TransactionComponentData[] transactions) {
        fAgentBridge = agentBridge;
        fTransactionData = transactions;
    }

    public void handleAgentCommand() throws Exception {
        // Hands over the same array reference given to the constructor, and any exception from the
        // bridge goes to the caller.
        fAgentBridge.handleTransactions(fTransactionData);
    }
}
