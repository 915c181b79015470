/*
 * Tracks the Number values returned by instrumented stream methods as a rate, adding each one to
 * an integer rate accumulator named by formatting position 8. The object is both the tracer
 * factory and the tracer. It hands itself out only for socket-required invocations that carry a
 * socket resource, and does all its work in finishTrace after the call returns. Start, release and
 * shutoff are no-ops or constants, so no per-call state is kept between start and finish.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * This Tracer is a copy of ASocketCounter but focuses only on the return value of
 * an instrumented method that is assumed to be a Number, counted as an int.
 * 
 * If that assumption about the return value is wrong, then this Tracer counts nothing.
 */
public class InputStreamMethodResultRateTracer extends ASocketCounter implements ITracer {

	
	/**
	 * Computed once in the constructor from the probe parameters, with kNone as the default, and
	 * returned unchanged by the factory.
	 */
	protected final ReentrancyLevel fReentrancyLevel;

	public InputStreamMethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	/**
	 * Passed to quickFormat so the metric name selects the returned-value rate slot, position 8.
	 */
	protected final int getMetricPosition() {
		return 8;
	}

	protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData data) {

		// Formatting can yield null. In that case no accumulator is looked up, and finishTrace
		// counts nothing for this call.
		String metricName = quickFormat(data, getMetricPosition());
		IIntegerRateDataAccumulator accumulator = null;

		if (metricName != null) {
			accumulator = getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(metricName);
		}

		return accumulator;
	}

	public final ITracer ITracerFactory_allocateTracer(int thisProbeMethodIndex, InvocationData invocationData) {

		ITracer tracer = null;

		// Invocations without socket tracking or a socket resource get no tracer, so finishTrace
		// only ever sees socket-backed streams.
		if ((invocationData.isSocketRequired()) && (invocationData.hasSocketResource())) {
			tracer = this;
		}

		return tracer;
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	public final void ITracerFactory_releaseTracer(int thisProbeMethodIndex, ITracer tracer) {
	}
	
	public final void ITracer_startTrace(int thisProbeMethodIndex, InvocationData invocationData) {
	}

	
	public final void ITracer_finishTrace(int thisProbeMethodIndex, InvocationData invocationData) {

		Object invocationObject = invocationData.getInvocationObject();

		// A call that threw has no result to count. It is skipped without an assertion.
		if (!invocationData.hasInvocationThrownException()) {

			IIntegerRateDataAccumulator accumulator = createDataAccumulator(invocationData);

			if ((accumulator != null) && !accumulator.IDataAccumulator_isShutOff()) {

				if (invocationData.hasMethodResultAvailable()){
					
					Object returnValue = invocationData.getInvocationReturnValueAsObject();
					// A null result adds nothing and raises no assertion, unlike a non-Number
					// result.
					if (returnValue == null) return;
					
					int addValue;
					// The value is narrowed with intValue and added as one batch. For example, a
					// returned Integer 512 adds 512 incidents to the current rate.
					if (returnValue instanceof Number) {
						addValue = ((Number)returnValue).intValue();
						accumulator.IIntegerRateDataAccumulator_addBatchIncidents(addValue);
					} else {
						Assertion.wilyAssert("Instrumented method return value is not a Number");
					}
				} else {
					Assertion.wilyAssert("Instrumented method has no return value");
				}
			} 
		}

	}
}
