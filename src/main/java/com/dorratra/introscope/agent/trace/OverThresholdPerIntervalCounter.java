package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * The <code>OverThresholdPerIntervalCounter</code> class is a tracer factory
 * that counts, per interval, how many invocations of the traced method took
 * longer than a configured threshold.
 * <P>
 * This implementation extends the abstract
 * <code>ASingleMetricTracerFactory</code> class.
 *
 */
public final class OverThresholdPerIntervalCounter extends ASingleMetricTracerFactory {

    /**
     * The time (in milliseconds) that the traced method must exceed to be
     * counted.
     */
    private final int fThresholdInMillis = getIntegerParameter("threshold", -1);

    /**
     * Creates a new <code>OverThresholdPerIntervalCounter</code> instance.
     *
     * @param agent The owning agent instance.
     * @param parameterList The list of parameters for this component.
     * @param probeIdentification The object that describes which method is
     * being traced.
     * @param sampleOfTracedObject Some representative example of what will be
     * traced.
     */
    public OverThresholdPerIntervalCounter(IAgent agent, AttributeListing parameterList, ProbeIdentification probeIdentification, Object sampleOfTracedObject) {
        super(agent, parameterList, probeIdentification, sampleOfTracedObject);

    }

    /**
     * Gathers the start time of the traced method.
     *
     * @param tracerIndex The index of this tracer.
     * @param invocationData The data for this method invocation.
     */
    public final void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        invocationData.storeWallClockStartTime();
        addToBlameStackIfEnabled(invocationData);
    }

    /**
     * Gets a data accumulator for this tracer.
     *
     * @param metricBaseName The base metric name.
     *
     * @return A data accumulator for the metric.
     */
    protected final IDataAccumulator createDataAccumulator(String metricBaseName) {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricBaseName);
    }

    /**
     * Gets the duration of the method invocation, and, if it exceeds the
     * predetermined threshold, inserts this incident into the data accumulator.
     *
     * @param tracerIndex The index of this tracer.
     * @param invocationData The data for this method invocation.
     */
    public final void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // The blame stack entry is removed before the threshold test, so it is popped even for
        // calls under the threshold.
        BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
        // The comparison is strictly greater: with a threshold of 500, a call taking exactly 500
        // ms is not counted, while one taking 501 ms is.
        if (invocationData.getWallClockElapsedTimeAsInt() > fThresholdInMillis) {
            // The accumulator is fetched only for calls over the threshold.
            ILongIntervalCounterDataAccumulator accumulator = (ILongIntervalCounterDataAccumulator) getDataAccumulator(invocationData);
            if (!accumulator.IDataAccumulator_isShutOff()) {
                accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
            }
        }
    }
}
