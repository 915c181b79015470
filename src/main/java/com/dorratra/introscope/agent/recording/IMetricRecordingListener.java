package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * Interface for a class that listens to the recording of metrics
 */
public interface IMetricRecordingListener
{
	/**
	 * Notify the listener that recording has turned off for this metric
	 * @param theMetric the metric that has been shutoff
	 */
	public void IMetricRecordingListener_metricIsShutOff(AgentMetric theMetric);
	/**
	 * Notify the listener that recording has been turned on a previously shutoff metric
	 * @param theMetric the metric that has been turned on
	 */
	public void IMetricRecordingListener_metricIsTurnedOn(AgentMetric theMetric);
}
