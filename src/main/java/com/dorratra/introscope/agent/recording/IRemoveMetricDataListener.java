/*
 * Callback that removes metric data from a start ID under an exclusion filter, and records a
 * timestamp.
 */
package com.dorratra.introscope.agent.recording;

public interface IRemoveMetricDataListener
{
	void removeMetricData(int metricStartID, MetricExclusionFilter excludeFilter, int expectedCount);
	void setUpdateTimestamp(long when);
}
