/*
 * Records a rate driven by the instrumented method's return value. At finish, a numeric result is
 * added to an integer rate accumulator as a batch of that many incidents. The start hook pushes
 * onto the blame stack, and the finish hook pops it and attaches the snapshot to the batch.
 * Nothing is recorded while the accumulator reports itself shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public final class MethodResultRateTracer extends ASingleMetricTracerFactory {
    //----------------------------------------------------------------------------------
    public MethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
    }

    //----------------------------------------------------------------------------------
    public final void ITracer_startTrace(int frameIndex, InvocationData invocationData) {
        addToBlameStackIfEnabled(invocationData);
    }

    //----------------------------------------------------------------------------------
    protected final IDataAccumulator createDataAccumulator(String metricName) {
        return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(metricName);
    }

    //----------------------------------------------------------------------------------
    public final void ITracer_finishTrace(int frameIndex, InvocationData invocationData) {
        // Popped before any early return, including the null-result one, so the blame stack stays
        // balanced.
        BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);

        IIntegerRateDataAccumulator integerRateDataAccumulator = (IIntegerRateDataAccumulator) getDataAccumulator(invocationData);

        if (!integerRateDataAccumulator.IDataAccumulator_isShutOff()) {
            // The method's return value is recorded as a batch of incidents if it is a
            // java.lang.Number; a null return value records nothing.

            if (invocationData.hasMethodResultAvailable()) {
                Object obj = invocationData.getInvocationReturnValueAsObject();

                if (obj == null) {
                    // We are processing a null return value, 0 count.
                    return;
                } else if (obj instanceof java.lang.Number) {
                    // intValue narrows the value: a Double of 2.9 becomes 2, and a Long outside
                    // the int range wraps around.
                    int numericResult = ((java.lang.Number) obj).intValue();

                    // A return value of 5 adds five incidents in one call rather than five single
                    // incidents.
                    integerRateDataAccumulator.IIntegerRateDataAccumulator_addBatchIncidents(numericResult, blameStackSnapshot);
                } else {
                    Assertion.wilyAssert("Instrumented method return value is not a Number");
                }
            } else {
                Assertion.wilyAssert("Instrumented method has no return value");
            }
        }
    }
}
