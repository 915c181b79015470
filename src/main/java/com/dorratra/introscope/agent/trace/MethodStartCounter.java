/*
 * Counts invocations as they begin. At start, a fixed delta taken from the "delta" parameter is
 * added to a fluctuating integer counter, together with the blame snapshot returned while pushing
 * onto the blame stack. The finish hook only pops the blame stack. Every invocation is therefore
 * counted, however it ends.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public final class MethodStartCounter extends ASingleMetricTracerFactory {
    private final int fDelta;

    //----------------------------------------------------------------------------------
    public MethodStartCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);

        // Defaults to 0 when the parameter is absent, in which case each start updates the counter
        // by nothing.
        fDelta = getIntegerParameter(kDeltaKey, 0);
    }

    //----------------------------------------------------------------------------------
    private final int getDelta() {
        return fDelta;
    }

    //----------------------------------------------------------------------------------
    protected final IDataAccumulator createDataAccumulator(String metricName) {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
    }

    //----------------------------------------------------------------------------------
    public final void ITracer_startTrace(int frameIndex, InvocationData invocationData) {
        // The push here must be matched by the pop in ITracer_finishTrace.
        BlameStackSnapshot blameStackSnapshot = addToBlameStackIfEnabledAndReturnSnapshot(invocationData);

        IIntegerFluctuatingCounterDataAccumulator integerFluctuatingCounterDataAccumulator = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(invocationData);

        // Counting at start means an invocation that later throws has already been counted.
        integerFluctuatingCounterDataAccumulator.IIntegerFluctuatingCounterDataAccumulator_add(getDelta(), blameStackSnapshot);
    }

    //----------------------------------------------------------------------------------
    public final void ITracer_finishTrace(int frameIndex, InvocationData invocationData) {
        // Only undoes the push from start; no metric changes here.
        removeFromBlameStackIfEnabled(invocationData);
    }
}
