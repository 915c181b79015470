package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * The <code>MethodTimer</code> class is a tracer factory that records the
 * elapsed wall-clock time of each invocation of the traced method into an
 * integer average data accumulator.
 * <P>
 * This implementation extends the abstract
 * <code>ASingleMetricTracerFactory</code> class.
 *
 */
public final class MethodTimer extends ASingleMetricTracerFactory {

    /**
     * Creates a new <code>MethodTimer</code> instance.
     *
     * @param agent The owning agent instance.
     * @param parameterList The list of parameters for this component.
     * @param probeIdentification The object that describes which method is
     * being traced.
     * @param sampleOfTracedObject Some representative example of what will be
     * traced.
     */
    public MethodTimer(IAgent agent, AttributeListing parameterList, ProbeIdentification probeIdentification, Object sampleOfTracedObject) {
        super(agent, parameterList, probeIdentification, sampleOfTracedObject);
    }

    /**
     * Gathers the start time of the traced method.
     *
     * @param tracerIndex The index of this tracer.
     * @param invocationData The data for this method invocation.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // The start time must be stored before the blame stack entry so that the elapsed time read
        // in finishTrace covers the whole invocation.
        invocationData.storeWallClockStartTime();
        addToBlameStackIfEnabled(invocationData);
    }

    /**
     * Creates a data accumulator appropriate to the type of data we are
     * collecting.
     *
     * @param metricName The name of the metric that we will be creating a
     * data accumulator for.
     *
     * @return A data accumulator for the metric.
     */
    protected final IDataAccumulator createDataAccumulator(String metricName) {
        // An integer average accumulator is required here, because finishTrace casts the result to
        // IIntegerAverageDataAccumulator.
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(metricName);
    }

    /**
     * Calculates the duration of the method invocation and records it with the
     * associated data accumulator. Does nothing if the data accumulator that
     * represents this tracer has been shut off.
     *
     * @param tracerIndex The index of this tracer.
     * @param invocationData The data for this method invocation.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // The blame stack entry is removed before the shut-off check, so the push made in
        // startTrace is always popped, even when no data point is recorded.
        BlameStackSnapshot snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
        IIntegerAverageDataAccumulator accumulator = (IIntegerAverageDataAccumulator) getDataAccumulator(invocationData);
        if (!accumulator.IDataAccumulator_isShutOff()) {
            // The elapsed time is taken as an int; the accumulator averages these per-invocation
            // values.
            accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt(), snapshot);
        }
    }
}
