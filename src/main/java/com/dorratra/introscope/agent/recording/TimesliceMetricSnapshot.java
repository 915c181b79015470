/*
 * Carries the data gathered for one timeslice: the metrics that are new in it, the accumulators
 * and the metrics that have died. The constructor stores the two arrays and the Vector it is given
 * as they are, and the getters hand back those same arrays and an Enumeration over that same
 * Vector, so later changes by the caller or a reader are seen through the snapshot.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds a snapshot of the new metrics, the accumulators and the dead metrics
 * of a timeslice.
 */
public final class TimesliceMetricSnapshot {
    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////                        //////////////////////////
    ///////////////////////// Instance Data Members //////////////////////////
    /////////////////////////                        //////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private final AgentMetric[] fNewMetrics;
    private final Vector fAccumulators;
    private final AgentMetric[] fDeadMetrics;

    ///////////////////////////////////////////////////////////
    /////////////////////                  ////////////////////
    ///////////////////// Instance Methods ////////////////////
    /////////////////////                  ////////////////////
    ///////////////////////////////////////////////////////////
    public TimesliceMetricSnapshot(AgentMetric[] newMetrics, Vector accumulators, AgentMetric[] deadMetrics) {
        fNewMetrics = newMetrics;
        fAccumulators = accumulators;
        fDeadMetrics = deadMetrics;
    }

    public AgentMetric[] getNewMetrics() {
        return fNewMetrics;
    }

    /**
     * Returns an Enumeration built from the stored Vector rather than the Vector itself, so a
     * reader can walk the accumulators but has no handle on the Vector to add or remove through.
     */
    public Enumeration getAccumulators() {
        return fAccumulators.elements();
    }

    public AgentMetric[] getDeadMetrics() {
        return fDeadMetrics;
    }
}
