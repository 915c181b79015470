package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * A service that controls the shutoff of metrics.
 */
public interface IMetricShutoffService {
	/**
	 * Sets the shutoff state of the metric, denoting whether
	 * the state should be shutoff or not.
	 * @param agentMetric the metric to manipulate
	 * @param isShutOff whether to shutoff the metric
	 */
	public void setMetricShutoffState(AgentMetric agentMetric, boolean isShutOff);

}
