/*
 * Declares the calls the server makes to steer an agent, and each one can throw
 * ConnectionException when the pipe fails.
 */
package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * The one-way calls the server makes to control an agent, sent through the agent's pipe.
 */
public interface IAsyncAgentControlChannel {

    void startSendingData() throws ConnectionException;

    void handleAckRefreshConnection() throws ConnectionException;

    /**
     * Answers IAgentBridgeService.handleRenameAgent with the name the server actually assigned.
     */
    void setActualName(String actualAgentName) throws ConnectionException;

    void setReportingState(boolean isEnabled) throws ConnectionException;

    void setMetricShutoff(AgentMetric metric, boolean isOff) throws ConnectionException;

    void updateTTFilter(ITransactionTraceFilter filter, boolean isDelta) throws ConnectionException;
}
