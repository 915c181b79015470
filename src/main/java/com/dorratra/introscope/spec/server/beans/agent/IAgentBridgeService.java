package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server side of one agent's connection, created for it by IAgentManager. The agent registers
 * through it and then reports its data to it.
 */
public interface IAgentBridgeService extends IMessageService {

    /**
     * @return the name the server assigns to the agent, which may differ from the requested one
     */
    String handleRegisterAgent(String hostName, String ipAddress, String processName, String requestedAgentName,
                               boolean isClonedAgent, boolean okToDisconnect, String socketType,
                               int[] transactionTraceFilterTypes) throws ConnectionException;

    /**
     * The agent has registered and set itself up; it sends data from now on.
     */
    void handleClientReadyToSendData() throws ConnectionException;

    /**
     * One harvest of the agent's metrics.
     * @param timeslice the metric data of the harvest
     * @param deadMetrics the metrics the agent no longer reports
     * @param sendingRawDataPointsWithBlame true for the first harvest after a connection is made
     */
    void handleTimeslice(ICompressedTimesliceData timeslice, AgentMetric[] deadMetrics,
                         boolean sendingRawDataPointsWithBlame) throws ConnectionException;

    /**
     * One batch of the agent's transaction trace components.
     */
    void handleTransactions(TransactionComponentData[] transactions) throws ConnectionException;

    /**
     * The agent asks for a new name; the server answers through IAsyncAgentControlChannel.setActualName.
     */
    void handleRenameAgent(String newAgentName) throws ConnectionException;

    /**
     * newStatus is the agent's new dynamic status as the agent reports it.
     */
    void handleClientDynamicStatusChanged(int newStatus) throws ConnectionException;

    /**
     * isShutoff true switches reporting of this one metric off for the agent; false switches it
     * back on.
     */
    void setMetricShutoffState(AgentMetric metric, boolean isShutoff) throws ConnectionException;

    /**
     * @return the aging period, in milliseconds, the server sets for the agent's application map
     */
    long getGranularityForAgent() throws ConnectionException;
}
