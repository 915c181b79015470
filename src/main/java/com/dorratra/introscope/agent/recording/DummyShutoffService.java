package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * A dummy service that does nothing with the metric state
 */
public class DummyShutoffService implements IMetricShutoffService
{
	/**
	 * Constructor for a metric shutoff service. Does nothing
	 */
	public DummyShutoffService()
	{
	}
	
	/**
	 * Sets the metric shutoff state. Does nothing
	 * @param agentMetric the metric
	 * @param isShutOff whether the metric is shutoff
	 */
	public void setMetricShutoffState(AgentMetric agentMetric,
			boolean isShutOff)
	{
	}
}
