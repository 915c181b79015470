package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * The <code>PerIntervalCounter</code> class is a tracer factory that counts,
 * per interval, the invocations of the traced method that pass the result
 * filter.
 * <P>
 * This implementation extends the abstract
 * <code>ASingleMetricTracerFactory</code> class.
 *
 */
public final class PerIntervalCounter extends ASingleMetricTracerFactory {

    public PerIntervalCounter(IAgent agent, AttributeListing parameterList, ProbeIdentification probeIdentification, Object sampleOfTracedObject) {
        super(agent, parameterList, probeIdentification, sampleOfTracedObject);
    }

    /**
     * Records the start of a method invocation.
     *
     * @param tracerIndex The index of this tracer.
     * @param invocationData The data for this method invocation.
     */
    public final void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // No start time is stored, because this counter only counts calls and does not time them.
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
     * Records the end of a method invocation.
     *
     * @param tracerIndex The index of this tracer.
     * @param invocationData The data for this method invocation.
     */
    public final void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // The blame stack entry is always popped, even for invocations that the result filter
        // rejects.
        BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
        // Only invocations that pass the result filter add an incident to the count.
        if (invocationPassesResultFilter(invocationData)) {
            ILongIntervalCounterDataAccumulator accumulator = (ILongIntervalCounterDataAccumulator) getDataAccumulator(invocationData);
            if (!accumulator.IDataAccumulator_isShutOff()) {
                accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
            }
        }
    }
}
