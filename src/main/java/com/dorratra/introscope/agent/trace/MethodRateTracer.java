/*
 * Records how often an instrumented method completes. Each finished invocation adds a single
 * incident to an integer rate accumulator, unless that accumulator reports itself shut off. The
 * start hook only pushes onto the blame stack, and the finish hook pops it and passes the snapshot
 * along with the incident.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public final class MethodRateTracer extends ASingleMetricTracerFactory {
    //----------------------------------------------------------------------------------
    public MethodRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    //----------------------------------------------------------------------------------
    public void ITracer_startTrace(int frameIndex, InvocationData invocationData) {
        addToBlameStackIfEnabled(invocationData);
    }

    //----------------------------------------------------------------------------------
    protected final IDataAccumulator createDataAccumulator(String metricName) {
        return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(metricName);
    }

    //----------------------------------------------------------------------------------
    public void ITracer_finishTrace(int frameIndex, InvocationData invocationData) {
        // Pop first so the blame stack stays balanced even when the accumulator is shut off.
        BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);

        // The cast holds because createDataAccumulator always builds an integer rate accumulator
        // for this class.
        IIntegerRateDataAccumulator integerRateDataAccumulator = (IIntegerRateDataAccumulator) getDataAccumulator(invocationData);

        if (!integerRateDataAccumulator.IDataAccumulator_isShutOff()) {
            integerRateDataAccumulator.IIntegerRateDataAccumulator_addSingleIncident(blameStackSnapshot);
        }
    }
}
