/*
 * Counts successful completions of an instrumented NIO channel method in a long per-interval
 * counter, adding one incident at finish when the invocation did not throw. Subclasses choose the
 * accumulator for each invocation and may return null to skip counting. Nothing is done at start,
 * and releasing a tracer is a no-op.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public abstract class ChannelPerIntervalCounter extends ABundledTracerFactory
{

	protected abstract ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData data);

	protected final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

	public ChannelPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(String formattedMetricName)
	{
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel;
	}

	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public final void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	}

	/**
	 * Left non-final so that subclasses can change what is counted. The exception check comes
	 * first, so no accumulator is looked up for failed calls.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		if (!data.hasInvocationThrownException())
		{
			ILongIntervalCounterDataAccumulator count = createDataAccumulator(data);
			if (count != null && count.IDataAccumulator_isShutOff() == false)
			{
				count.ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
		}
	}

	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer)
	{
	}

}
