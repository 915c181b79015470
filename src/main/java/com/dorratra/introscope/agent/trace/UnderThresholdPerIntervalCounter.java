/*
 * Counts, per interval, the traced calls that finish at or under a configured wall-clock threshold
 * in milliseconds. Start records the wall-clock start time and pushes the call onto the blame
 * stack. Finish pops it, measures the elapsed time and adds one incident with the blame snapshot
 * when that time does not exceed the threshold and the accumulator is not shut off. The
 * constructor matches the four-argument signature that the tracer factory loader requires.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public final class UnderThresholdPerIntervalCounter extends ASingleMetricTracerFactory
{

    private final int fThresholdInMillis;

    public UnderThresholdPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
    {
        super(agent, parameters, probeIdentification, sampleTracedObject);
        // A missing threshold gives -1, so only a negative elapsed time would be counted. With
        // threshold 200, a call of 150 ms or 200 ms counts and a call of 201 ms does not.
        fThresholdInMillis = getIntegerParameter("threshold", -1);
        Assertion.wilyAssert(fThresholdInMillis >= -1);
    }

    public final void ITracer_startTrace(int tracerIndex, InvocationData id)
    {
        id.storeWallClockStartTime();
        addToBlameStackIfEnabled(id);
    }

    protected final IDataAccumulator createDataAccumulator(String identifier)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(identifier);
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData id)
    {
        // The blame stack is popped before the threshold check, so every finish balances its
        // start, including calls that are not counted.
        BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(id);
        final int wallElapsedTimeAsInt = id.getWallClockElapsedTimeAsInt();
        if (wallElapsedTimeAsInt <= fThresholdInMillis)
        {
            final ILongIntervalCounterDataAccumulator dataAccumulator = (ILongIntervalCounterDataAccumulator)getDataAccumulator(id);
            if (!dataAccumulator.IDataAccumulator_isShutOff())
            {
                dataAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
            }
        }
    }
}
