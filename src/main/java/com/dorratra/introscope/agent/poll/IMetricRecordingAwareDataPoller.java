/*
 * A timestamped runnable that also exposes its agent metrics and a reset hook.
 */
package com.dorratra.introscope.agent.poll;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

public interface IMetricRecordingAwareDataPoller extends ITimestampedRunnable
{
    public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics();

    public void IMetricRecordingAwareDataPoller_resetPoller();

}
