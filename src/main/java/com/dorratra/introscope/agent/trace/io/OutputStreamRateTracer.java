/*
 * Tracks, as a rate, the amount of data passed to instrumented output-stream methods, adding a
 * per-call count to an integer rate accumulator named by formatting position 7. The instance acts
 * as its own tracer factory. It is handed out only for socket-required invocations with a socket
 * resource, and it counts in finishTrace once the call has completed without an exception.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class OutputStreamRateTracer extends ASocketCounter implements ITracer {

	protected final ReentrancyLevel fReentrancyLevel;

	public OutputStreamRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	/**
	 * Passed to quickFormat so the metric name selects the output rate slot, position 7.
	 */
	protected final int getMetricPosition() {
		return 7;
	}

	protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData data) {

		String metricName = quickFormat(data, getMetricPosition());
		IIntegerRateDataAccumulator accumulator = null;

		if (metricName != null) {
			accumulator = getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(metricName);
		}

		return accumulator;
	}

	public final ITracer ITracerFactory_allocateTracer(int thisProbeMethodIndex, InvocationData invocationData) {

		ITracer tracer = null;

		// Streams not tied to a tracked socket resource get no tracer and are never counted.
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

	/**
	 * Does the work of adding the increment to the counter.
	 */
	public final void ITracer_finishTrace(int thisProbeMethodIndex, InvocationData invocationData) {

		Object invocationObject = invocationData.getInvocationObject();

		// A write that threw is not counted.
		if (!invocationData.hasInvocationThrownException()) {

			IIntegerRateDataAccumulator accumulator = createDataAccumulator(invocationData);

			if ((accumulator != null) && !accumulator.IDataAccumulator_isShutOff()) {

				// The count starts at 1. It stays there when the call has neither three parameters
				// nor a byte array as its first argument.
				int count = 1;

				// With three parameters, the third is taken as the length. A call with arguments
				// (buf, 0, 100) therefore adds 100. Otherwise, a byte array first argument adds
				// its whole length, so a 64-byte array adds 64.
				if (invocationData.getInvocationParameterCount() == 3) {
					count = (Integer) invocationData.getInvocationParameterAsObject(2);
				} else {
					Object buffObject = invocationData.getInvocationParameterAsObject(0);
					if (buffObject.getClass().isArray()) {
						byte buff[] = (byte[]) buffObject;
						count = buff.length;
					}
				}

				accumulator.IIntegerRateDataAccumulator_addBatchIncidents(count);
			}
		}

	}
}
