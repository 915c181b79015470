/*
 * Concurrency gauge: each start trace increments an integer fluctuating counter and each finish
 * trace decrements it, so its value is the number of invocations in progress. When canUseCaching
 * allows it, one accumulator for the formatted name is built at construction and this factory acts
 * as the tracer. Otherwise allocateTracer builds an accumulator per parameterized name for each
 * invocation and stores it in the InvocationData, where start and finish read it back. If storing
 * fails, a private Counter bound to that accumulator is returned instead. Start and finish must
 * reach the same accumulator in pairs, or the gauge drifts.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

/**
 * Integer fluctuating counter used to measure concurrency: incremented when an invocation starts and decremented
 * when it finishes.
 */
public final class ConcurrentInvocationCounter extends ABundledTracerFactory implements ITracer
{

	/**
	 * Computed once by calculateReentrancyLevel with kNone supplied, then reported unchanged by
	 * the factory.
	 */
	private final ReentrancyLevel fReentrancyLevel;

	/**
	 * Null when caching is not allowed; every trace method branches on this null check to choose
	 * between this shared accumulator and the per-invocation one.
	 */
	private final IIntegerFluctuatingCounterDataAccumulator fDataAccumulator;

	/**
	 * @param agent
	 * @param parameters
	 * @param probeName
	 * @param sampleTracedObject
	 */
	public ConcurrentInvocationCounter (IAgent agent, AttributeListing parameters, ProbeIdentification probeName, Object sampleTracedObject)
	{
		super (agent, parameters, probeName, sampleTracedObject);
		
		fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
		// Runs after super, so the formatted name and the accumulator factory from the base class
		// are ready.
		fDataAccumulator = cacheDataAccumulator ();
	}

	private final IIntegerFluctuatingCounterDataAccumulator cacheDataAccumulator()
	{
		IIntegerFluctuatingCounterDataAccumulator result = null;
		// Returning null here switches the whole class to the per-invocation path that uses
		// parameterized names.
		if (canUseCaching ())
		{
			String formattedName = getFormattedName ();
			result = createDataAccumulator (formattedName);
		}		
		return result;
	}
	
	/**
	 * @param formattedName
	 * @return
	 */
	protected final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator (String formattedName)
	{
		// Both the cached and the per-invocation paths obtain their accumulators here, keyed by
		// the name passed in.
		return getDataAccumulatorFactory ().safeGetIntegerFluctuatingCounterDataAccumulator (formattedName);
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel ()
	{
		return fReentrancyLevel;
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public boolean ITracerFactory_isShutoff ()
	{
		// Without a cached accumulator there is no single accumulator to ask, so the factory
		// reports false.
		boolean result = false;
		if (fDataAccumulator != null)
		{
			result = fDataAccumulator.IDataAccumulator_isShutOff ();
		}
		return result;
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_allocateTracer(int,
	 *      InvocationData)
	 */
	public final ITracer ITracerFactory_allocateTracer (int fullTraceCount, InvocationData data)
	{
		if (fDataAccumulator != null)
		{
			// With a cached accumulator, no per-invocation state is needed and this instance
			// serves every invocation.
			return this;
		}

		String formattedName = formatParameterizedName (data);
		IIntegerFluctuatingCounterDataAccumulator accumulator = createDataAccumulator (formattedName);
		// When the data holds the accumulator, this instance reads it back in start and finish;
		// when it does not, the Counter keeps the reference itself.
		boolean stored = data.storeConcurrentInovocationCounter (accumulator);
		return (stored ? (ITracer) this : (ITracer) new Counter (accumulator));
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, InvocationData)
	 */
	public final void ITracer_startTrace (int fullTraceCount, InvocationData data)
	{
		if (fDataAccumulator != null)
		{
			fDataAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment ();
		}
		else
		{
			// Relies on allocateTracer having stored the accumulator in this same data; this path
			// is reached only when that store succeeded.
			IIntegerFluctuatingCounterDataAccumulator accumulator = data.retrieveConcurrentInvocationCounter ();
			accumulator.IIntegerFluctuatingCounterDataAccumulator_increment ();
		}
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, InvocationData)
	 */
	public final void ITracer_finishTrace (int fullTraceCount, InvocationData data)
	{
		if (fDataAccumulator != null)
		{
			fDataAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement ();
		}
		else
		{
			IIntegerFluctuatingCounterDataAccumulator accumulator = data.retrieveConcurrentInvocationCounter ();
			accumulator.IIntegerFluctuatingCounterDataAccumulator_decrement ();
		}
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_releaseTracer(int,
	 *      com.dorratra.introscope.agent.trace.ITracer)
	 */
	public final void ITracerFactory_releaseTracer (int remainingTracerInstances, ITracer tracerInstance)
	{
	}
	
	/**
	 * Helper class to provide entrypoint interface for instrumented code.
	 */
	private static final class Counter implements ITracer
	{

		/**
		 * The accumulator is fixed at construction, so the data argument is ignored in both trace
		 * calls.
		 */
		private final IIntegerFluctuatingCounterDataAccumulator fAccumulator;
		
		/**
		 * @param accumulator
		 */
		public Counter (IIntegerFluctuatingCounterDataAccumulator accumulator)
		{
			super ();
			fAccumulator = accumulator;
		}

		/**
		 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int,
		 *      com.dorratra.introscope.agent.trace.InvocationData)
		 */
		public final void ITracer_startTrace (int fullTraceCount, InvocationData data)
		{
			fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment ();
		}

		/**
		 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int,
		 *      com.dorratra.introscope.agent.trace.InvocationData)
		 */
		public final void ITracer_finishTrace (int fullTraceCount, InvocationData data)
		{
			fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement ();
		}
		
	}
}
