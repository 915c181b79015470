/*
 * Holds the overhead counters for one probe and is shared by every trace of that probe, since
 * SustainabilityService.getProbeInfoOverheadInfo builds it once per ProbeInformation and keeps it
 * in its aging map. storeAway adds each finished trace's elapsed time and tracer time to the two
 * atomic counters, and the report extractor reads and zeroes them on each run. The three metric
 * accumulators are created only if metrics were enabled when the instance was built, and are null
 * otherwise.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.util.adt.IAtomicNumber;
import com.dorratra.util.adt.IAtomicNumberFactory;

/**
 * Container for sustainability information per probe
 */
class ProbeInfoOverheadInfo {
    final ProbeInformation info;
    final ILongIntervalCounterDataAccumulator fGlobal;
    final ILongIntervalCounterDataAccumulator fTracers;
    final IIntegerAverageDataAccumulator fPercentage;
    final ISustainabilityService service;
    /**
     * Running sum of total traced time for this probe since the last report; storeAway adds to it,
     * and the report extractor resets it to zero with getLongAndSet.
     */
    final IAtomicNumber fGlobalTimeInMethod;
    /**
     * Same as fGlobalTimeInMethod, but summing only the part of each call spent inside tracers.
     */
    final IAtomicNumber fTraceTimeInMethod;
    private ISustainabilityServiceTrace trace;

    public ProbeInfoOverheadInfo( ISustainabilityService service, ProbeInformation info ) {
        this.service = service;
        this.info = info;

        IAtomicNumberFactory factory = service.getFactory();

        fGlobalTimeInMethod = factory.getInstance( 0 );
        fTraceTimeInMethod = factory.getInstance( 0 );

        // This choice is made once per instance; changing the metrics setting clears the service's
        // map, so a fresh instance with or without accumulators is built on next use.
        if (service.isSustainabilityMetricsEnabled()) {
            // Names follow Agent Stats|Sustainability|Tracer Overhead|<probe class>|<probe
            // method>:<suffix>, so for class Foo and method bar the third one is Agent
            // Stats|Sustainability|Tracer Overhead|Foo|bar:Percentage.
            String metricName = new StringBuffer().append("Agent Stats|Sustainability|Tracer Overhead|")
                    .append( info.getProbeIdentification().getProbeClassName() ).append("|")
                    .append( info.getProbeIdentification().getProbeMethodName() ).append(":Global Time")
                    .toString();

            fGlobal = this.service.getAgent().IAgent_getDataAccumulatorFactory().
                    safeGetLongIntervalCounterDataAccumulator( metricName );

            metricName = new StringBuffer().append("Agent Stats|Sustainability|Tracer Overhead|")
                    .append( info.getProbeIdentification().getProbeClassName() ).append("|")
                    .append( info.getProbeIdentification().getProbeMethodName() ).append(":Tracers time")
                    .toString();

            fTracers = this.service.getAgent().IAgent_getDataAccumulatorFactory().
                    safeGetLongIntervalCounterDataAccumulator( metricName );

            metricName = new StringBuffer().append("Agent Stats|Sustainability|Tracer Overhead|")
                    .append( info.getProbeIdentification().getProbeClassName() ).append("|")
                    .append( info.getProbeIdentification().getProbeMethodName() ).append(":Percentage")
                    .toString();

            fPercentage = this.service.getAgent().IAgent_getDataAccumulatorFactory().
                    safeGetIntegerPercentageDataAccumulator( metricName );
        } else {
            fGlobal = null;
            fTracers = null;
            fPercentage = null;
        }
    }

    public void setTrace( ISustainabilityServiceTrace trace ) {
        this.trace = trace;
    }

    public ISustainabilityServiceTrace getTrace() {
        return trace;
    }

    public ProbeInformation getProbeInfo() {
        return info;
    }
}
