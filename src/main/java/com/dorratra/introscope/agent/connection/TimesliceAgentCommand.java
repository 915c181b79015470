/*
 * Carries one harvest to the server when its queue runs it, holding the arrays and the raw-data
 * flag until then.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.CompressingAgentMetricDataSet2;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;

/**
 * Delivers one harvest's metric data, and the metrics that are no longer reported, to the agent's
 * bridge. The data travels packed in a compressed set.
 */
class TimesliceAgentCommand implements IAgentCommand {
    private final IAgentBridgeService fAgentBridge;
    private final AgentMetricData[] fTimeslicedBindings;
    private final AgentMetric[] fDeadMetrics;
    private final boolean fSendingRawDataPointsWithBlame;

    public TimesliceAgentCommand(IAgentBridgeService agentBridge, AgentMetricData[] timeslicedBindings,
                                 AgentMetric[] deadMetrics, boolean sendingRawDataPointsWithBlame) {
        fAgentBridge = agentBridge;
        fTimeslicedBindings = timeslicedBindings;
        fDeadMetrics = deadMetrics;
        // Passed on unchanged to the bridge; this class does not read it.
        fSendingRawDataPointsWithBlame = sendingRawDataPointsWithBlame;
    }

    public void handleAgentCommand() throws Exception {
        // The compressed set is built only now, at send time, from the array as it then stands, so
        // nothing is packed for a command that is dropped from the queue before it runs.
        fAgentBridge.handleTimeslice(new CompressingAgentMetricDataSet2(fTimeslicedBindings), fDeadMetrics,
                                     fSendingRawDataPointsWithBlame);
    }
}
