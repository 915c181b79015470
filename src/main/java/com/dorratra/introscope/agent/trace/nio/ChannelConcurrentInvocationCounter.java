/*
 * Tracks how many invocations of an NIO channel method are in progress, using an integer
 * fluctuating counter that rises at start and falls at finish. allocateTracer gets the counter for
 * the formatted name and tries to store it on the InvocationData. If that works, this factory is
 * itself the tracer and reads the counter back from the data; otherwise it returns a small Counter
 * that holds the accumulator directly. Either way, every start must be matched by a finish, or the
 * count stays raised.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public abstract class ChannelConcurrentInvocationCounter extends
		ABundledTracerFactory implements ITracer {

	/**
	 * Computed once at construction, with kNone passed as the default level.
	 */
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

	public ChannelConcurrentInvocationCounter(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(
			String formattedMetricName) {
		return getDataAccumulatorFactory()
				.safeGetIntegerFluctuatingCounterDataAccumulator(
						formattedMetricName);
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	/**
	 * This factory never reports itself as shut off.
	 */
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	protected final ITracer allocateTracer(InvocationData data,
			String formattedName) {
		IIntegerFluctuatingCounterDataAccumulator counter = createDataAccumulator(formattedName);
		// When the data does not accept the counter, a separate Counter tracer keeps it instead.
		if (data.storeConcurrentInovocationCounter(counter)) {
			return this;
		}
		else {
			return new Counter(counter);
		}
	}

	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// This path is reached only when storing the counter succeeded, because otherwise Counter
		// is the tracer.
		IIntegerFluctuatingCounterDataAccumulator counter = data.retrieveConcurrentInvocationCounter();
		counter.IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		IIntegerFluctuatingCounterDataAccumulator counter = data.retrieveConcurrentInvocationCounter();
		counter.IIntegerFluctuatingCounterDataAccumulator_decrement();
	}

	/**
	 * Empty, so a returned Counter is simply dropped.
	 */
	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	}

	/**
	 * Fallback tracer with its own accumulator reference, used when the InvocationData could not
	 * hold the counter.
	 */
	private final static class Counter implements ITracer {
		
		private final IIntegerFluctuatingCounterDataAccumulator fAccumulator;
		
		public Counter(IIntegerFluctuatingCounterDataAccumulator accumulator) {
			fAccumulator = accumulator;
		}

		public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
			fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
		}

		public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
			fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
		}
	}
}
