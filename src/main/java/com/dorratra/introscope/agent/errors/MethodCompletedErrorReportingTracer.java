/*
 * Tracer factory that treats every completion of a traced method as an error. On finish it flags a
 * message naming the resource and method through ErrorReportingService. When the error is new, it
 * notes a boundary error and adds one incident to the long interval counter under the formatted
 * name. Starting a trace does nothing.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class MethodCompletedErrorReportingTracer extends ASingleMetricTracerFactory {
  public MethodCompletedErrorReportingTracer (
          final IAgent agent, final AttributeListing parameters,
          final ProbeIdentification probeIdentification, final Object sampleTracedObject)
  {
    super (agent, parameters, probeIdentification, sampleTracedObject);
  }
  
  public final void ITracer_startTrace (
                            final int tracerIndex,
                            final InvocationData data)
  {
  }


  protected final IDataAccumulator createDataAccumulator (final String formattedMetricName)
  {
    return null;
  }

  public final void ITracer_finishTrace (
          final int tracerIndex, 
          final InvocationData data)
  {
    final ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
    // For resource Backends, runtime class com.example.Foo and method bar, the message is
    // "Backends: com.example.Foo.bar was called".
    final String errorMessage = getFormattedResource() + ": " 
    	+ probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName() 
    	+ " was called";
    if (ErrorReportingService.flagErrorInManagedApplication(errorMessage)) {
    	try {
    		getAgent().IAgent_getComponentTracer().noteBoundaryError();
    		getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(getFormattedName())
    		.ILongIntervalCounterDataAccumulator_addSingleIncident();
    	} catch (final ESEException e) {
    		// A metric type conflict fails an assertion instead of propagating.
    		Assertion.wilyFail("Metric type conflict");
    	}
    }
  }

}
