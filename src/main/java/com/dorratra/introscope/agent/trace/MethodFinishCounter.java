/*
 * Counts invocations as they complete. Each invocation accepted by the configured result filter
 * adds a fixed delta to a fluctuating integer counter. The start hook only pushes onto the blame
 * stack. The finish hook pops it and attaches the resulting snapshot to the counter update.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public final class MethodFinishCounter extends ASingleMetricTracerFactory {
    /**
     * Read once from the "delta" parameter; it defaults to 0, in which case each counted
     * invocation changes nothing.
     */
    private final int fDelta;

    //----------------------------------------------------------------------------------
    public MethodFinishCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);

        fDelta = getIntegerParameter(kDeltaKey, 0);

        Assertion.wilyAssert(false);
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
        addToBlameStackIfEnabled(invocationData);
    }

    //----------------------------------------------------------------------------------
    public final void ITracer_finishTrace(int frameIndex, InvocationData invocationData) {
        // The pop happens before the filter test, so the blame stack stays balanced whether or not
        // the invocation is counted.
        BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);

        // Only invocations the result filter accepts are counted; the rest still pop the blame
        // stack but leave the counter unchanged.
        if (invocationPassesResultFilter(invocationData)) {
            IIntegerFluctuatingCounterDataAccumulator integerFluctuatingCounterDataAccumulator = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(invocationData);

            integerFluctuatingCounterDataAccumulator.IIntegerFluctuatingCounterDataAccumulator_add(getDelta(), blameStackSnapshot);
        }
    }
}
