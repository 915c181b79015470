/*
 * Turns the numeric return value of an instrumented NIO channel method into a batch of incidents
 * on an integer rate metric at finish. Subclasses choose the accumulator for each invocation
 * through createDataAccumulator(InvocationData), and the name-based overload builds rate
 * accumulators from the factory. This factory is itself the tracer and does nothing at start.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public abstract class ChannelMethodResultRateTracer extends ABundledTracerFactory implements
		ITracer 
{
	
	/**
	 * May return null, in which case finishTrace records nothing.
	 */
	protected abstract IIntegerRateDataAccumulator createDataAccumulator(InvocationData data); 

	protected final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	public ChannelMethodResultRateTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected final IIntegerRateDataAccumulator createDataAccumulator(
			String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName);
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	/**
	 * For example, a method returning 512 adds 512 incidents, and a Double of 3.9 adds 3 because
	 * intValue truncates. A null return records nothing, and a missing or non-numeric result only
	 * raises an assertion.
	 */
	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		IIntegerRateDataAccumulator rate = createDataAccumulator(data);
		if (rate != null &&  rate.IDataAccumulator_isShutOff() == false) {
			if (data.hasMethodResultAvailable()) {
				//  get the return value from the data
				Object returnValue = data.getInvocationReturnValueAsObject();
				
				if (returnValue == null) {
					//  no return value
					return;
				}
				else if (returnValue instanceof Number) {
					//  we're OK
					int returnValueAsInt = ((Number)returnValue).intValue();
					// Numbers outside int range are narrowed by intValue and may change value.
					rate.IIntegerRateDataAccumulator_addBatchIncidents(returnValueAsInt);
				}
				else {
					Assertion.wilyAssert("Instrumented method return value is not a Number");
				}
			}
			else {
				Assertion.wilyAssert("Instrumented method has no return value");
			}
		}
	}

	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	}

}
