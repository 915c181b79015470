package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.wilyassert.Assertion;

/**
 * Provides the ability to listen for a set of metric recording state changes.  If
 * all metrics are shutoff (<code>isShutoff()</code> returns true) then the given set
 * of metrics are not recording.
 *
 * <p>
 * <code>MetricSetShutoffHandler</code> instances should be {@link #teardown() torn down} when 
 * 	  they are no longer needed.
 * </p>
 *
 */
public final class MetricSetShutoffHandler implements IMetricRecordingListener {
    /**
     * Tracks how many of the given metrics are recording. The set is off only when all of them are
     * off.
     */
    private final IAgent fAgent;
    private final AgentMetric[] fMetrics;
    private final boolean[] fIsRecording;
    private int fRecordingCount;

    /**
     * Creates a recording listener for the given set of metrics.
     *
     * @param agent the agent providing recording state
     * @param metrics the metric set to listen to
     */
    public MetricSetShutoffHandler(IAgent agent, AgentMetric[] metrics) {
        fAgent = agent;
        // The array is used as given, not copied. Matching in getMetricIndex is by reference.
        fMetrics = metrics;
        fIsRecording = new boolean[fMetrics.length];
        // Each metric starts counted as recording. The rewind in addRecordingListeners then lowers
        // the count for each metric that is currently off.
        for (int i = 0; i < fIsRecording.length; ++i) {
            fIsRecording[i] = true;
        }
        // With an empty array the count starts at 0, so isShutoff is true at once.
        fRecordingCount = fIsRecording.length;
        addRecordingListeners();
    }

    /**
     * Detaches recording handler from agent instance
     *
     */
    public void teardown() {
        removeRecordingListeners();
    }

    private void addRecordingListeners() {
        MetricRecordingAdministrator administrator = fAgent.IAgent_getMetricRecordingAdministrator();
        for (int i = 0; i < fMetrics.length; ++i) {
            administrator.addMetricRecordingListenerWithRewind(fMetrics[i], this);
        }
    }

    private void removeRecordingListeners() {
        MetricRecordingAdministrator administrator = fAgent.IAgent_getMetricRecordingAdministrator();
        for (int i = 0; i < fMetrics.length; ++i) {
            administrator.removeMetricRecordingListener(fMetrics[i], this);
        }
    }

    private int getMetricIndex(AgentMetric metric) {
        for (int i = 0; i < fMetrics.length; ++i) {
            if (metric == fMetrics[i]) {
                return i;
            }
        }
        Assertion.wilyAssert(false);
        return -1;
    }

    /**
     * Only the change from recording to not recording decrements the count, so duplicate notices
     * are harmless and the count stays between 0 and the array length.
     */
    public void IMetricRecordingListener_metricIsShutOff(AgentMetric metric) {
        int index = getMetricIndex(metric);
        if (index >= 0) {
            if (fIsRecording[index]) {
                fIsRecording[index] = false;
                --fRecordingCount;
            }
        }
    }

    public void IMetricRecordingListener_metricIsTurnedOn(AgentMetric metric) {
        int index = getMetricIndex(metric);
        if (index >= 0) {
            if (!fIsRecording[index]) {
                fIsRecording[index] = true;
                ++fRecordingCount;
            }
        }
    }

    /**
     * If all the metric in this shutoff handler are not recording (that is, no metrics in the set are
     * currently active), this method returns true.
     *
     * @return true if no metric in the handled set is actively recording
     */
    public boolean isShutoff() {
        // Reads the count without synchronization.
        return fRecordingCount == 0;
    }
}
