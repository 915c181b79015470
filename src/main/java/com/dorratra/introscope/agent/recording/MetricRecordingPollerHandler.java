package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.wilyassert.Assertion;

/**
 * Provides the connection logic between a
 * {@link IDataPoller data poller} and a
 * {@link IMetricRecordingListener recording listener}.
 *
 * <p>The data poller instance is provided in
 *    {@link #MetricRecordingPollerHandler(IAgent, IMetricRecordingAwareDataPoller) constructor}. The
 *    list of metrics to respond to is provided by the data poller.
 *
 * <p>During operation and state changes <code>MetricRecordingPollerHandler</code>
 *    will restart teh associated data poller so that there is a constant connection between the state
 *    of metric recording and the associated heartbeat behavior.
 *
 */
public final class MetricRecordingPollerHandler implements IMetricRecordingListener {
	private static final long kInitialPollingDelay = 1000;
	
    private final IAgent fAgent;
    private final IMetricRecordingAwareDataPoller fPoller;
    private final AgentMetric[] fMetrics;
    private final boolean[] fIsRecording;
    private int fRecordingCount;
    private IRegisteredBehavior fBehavior;
    private boolean fTornDown;

    /**
     * Takes the metric list from the poller once. Later changes to the poller's list are not
     * followed.
     */
    MetricRecordingPollerHandler(IAgent agent, IMetricRecordingAwareDataPoller poller, long initialPollingDelay) {
        fAgent = agent;
        fPoller = poller;
        fMetrics = fPoller.IMetricRecordingAwareDataPoller_getMetrics();
        fIsRecording = new boolean[fMetrics.length];
        fRecordingCount = 0;
        fTornDown = false;
        // The behavior starts registered but disabled; it is enabled only once a metric reports it
        // is recording. The first run is scheduled initialPollingDelay milliseconds from now, with
        // a 2500 ms period.
        fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(fPoller, 
                                                                   "Data Poller", 
                                                                   false, 
                                                                   2500, 
                                                                   System.currentTimeMillis() + initialPollingDelay);
        // Listeners are added last because the rewind delivers the current state right away, so
        // fIsRecording, fRecordingCount and fBehavior must already be set.
        addRecordingListeners();
    }

    /**
     * Creates a handler that connects the IDataPoller
     * in the given agent with a metric recording listener.  When all metrics
     * listed by the poller are turned off the IDataPoller is shutoff.  When
     * any metrics are being actively reported, the poller is started.
     *
     * @see IDataPoller
     */
    public MetricRecordingPollerHandler(IAgent agent, IMetricRecordingAwareDataPoller poller) {
    	// Uses the default first-poll delay of 1000 ms.
    	this (agent, poller, kInitialPollingDelay);
    }

    /**
     * Listeners are removed before the poller so that no late turn-on can re-enable the behavior
     * while it is being removed.
     */
    public void teardown() {
        removeRecordingListeners();
        tearDownPoller();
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

    /**
     * Matching is by reference, not equals, so only the exact AgentMetric instances the poller
     * returned are found. An unknown metric fails the assertion and yields -1, which the callers
     * ignore.
     */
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
     * Only the change from recording to not recording decrements the count, so repeated shut-off
     * notices for one metric count once. When the last recording metric stops, the count reaches 0
     * and the poller is disabled.
     */
    public void IMetricRecordingListener_metricIsShutOff(AgentMetric metric) {
        int index = getMetricIndex(metric);
        if (index >= 0) {
            if (fIsRecording[index]) {
                fIsRecording[index] = false;
                if (--fRecordingCount == 0) {
                    disableDataPoller();
                }
            }
        }
    }

    /**
     * Only the first metric to start recording (count 0 to 1) enables the poller. Further turn-ons
     * only raise the count.
     */
    public void IMetricRecordingListener_metricIsTurnedOn(AgentMetric metric) {
        int index = getMetricIndex(metric);
        if (index >= 0) {
            if (!fIsRecording[index]) {
                fIsRecording[index] = true;
                if (++fRecordingCount == 1) {
                    enableDataPoller();
                }
            }
        }
    }

    /**
     * The poller is reset before its behavior is enabled, so the first run after a pause does not
     * use state from before the pause. This does nothing once torn down.
     */
    private synchronized void enableDataPoller() {
        if (!fTornDown) {
            fPoller.IMetricRecordingAwareDataPoller_resetPoller();
            fBehavior.IRegisteredBehavior_setEnableState(true);
        }
    }

    private synchronized void disableDataPoller() {
        if (!fTornDown) {
            fBehavior.IRegisteredBehavior_setEnableState(false);
        }
    }

    /**
     * The flag is set under the same lock as enable and disable, so neither of them touches the
     * removed behavior afterwards.
     */
    private synchronized void tearDownPoller() {
        fTornDown = true;
        fAgent.IAgent_getCommonHeartbeat().removeBehavior(fBehavior);
    }
}
