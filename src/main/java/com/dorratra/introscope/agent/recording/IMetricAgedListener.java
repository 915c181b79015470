package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * Recording listener that is also informed when a metric is aged.
 */
public interface IMetricAgedListener extends IMetricRecordingListener
{
	/**
	 * Called when the metric is aged.
	 */
	public void IMetricAgedListener_metricIsAged(AgentMetric agentMetric);
}
