package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reports each traced invocation as an error in the managed application
 * and counts it.
 */
public class ThisErrorReportingTracer extends ASingleMetricTracerFactory {

	/**
	 * @param agent
	 * @param parameters
	 * @param probe
	 * @param sampleTracedObject
	 */
	public ThisErrorReportingTracer(
			IAgent agent,
			AttributeListing parameters,
			ProbeIdentification probe,
			Object sampleTracedObject) {
		
		// Only forwards to the superclass; the tracer keeps no state of its own.
		super(agent, parameters, probe, sampleTracedObject);
		
	}
	/**
	 * Does nothing; the error is recorded when the trace finishes.
	 * @param tracerID
	 * @param invocationData
	 */
	final public void ITracer_startTrace(int tracerID,InvocationData invocationData) {
	}
	/**
	 * @return Normally instance of {@link ILongIntervalCounterDataAccumulator}
	 */
	final protected IDataAccumulator createDataAccumulator
		(String formattedMetricName){
		return getDataAccumulatorFactory().
			safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
	}
	/** 
	 * This is counting errors.
	 * 
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int,InvocationData)
	 */
	final public void ITracer_finishTrace(int tracerID,InvocationData invocationData) {
		// A null invocation object means the traced method was static, so there is no instance to
		// name in the target.
		Object tracedObject = invocationData.getInvocationObject();
		
		String targetName = 
			getFormattedResource() 
			+ ": " 
			+ (tracedObject == null ? "static method call" : tracedObject.toString());
		
		// The incident is counted and the boundary error noted only when the service reports the
		// error was flagged; a refused flag leaves both untouched.
		if ( ErrorReportingService.flagErrorInManagedApplication(targetName) ) {
			((ILongIntervalCounterDataAccumulator)getDataAccumulator(invocationData)).
				ILongIntervalCounterDataAccumulator_addSingleIncident();
			
			// Marks the current component trace as having hit an error at its boundary.
			getAgent().IAgent_getComponentTracer().noteBoundaryError();
		}
		
	}
}
