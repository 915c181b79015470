/*
 * Tracer factory that reports calls ending in an exception. On finish it builds "<parameterized
 * resource>: <exception class>: <exception message>" and flags it through
 * ErrorSnapshotFeatureFactory. When the error is new and a parameterized metric name can be
 * formatted, it notes a boundary error and adds one incident to that counter. Calls that return
 * normally are ignored.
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

public class MethodThrewErrorReportingTracer extends ASingleMetricTracerFactory {
  public MethodThrewErrorReportingTracer (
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
    if (data.hasInvocationThrownException()) {
      // The guard avoids building the debug string when debug output is off.
      if (Log.out.isDebugEnabled ()) {
        final ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
        Log.out.debug ("ExceptionErrorReporter: " + probe.getRuntimeFullClassName() + "." 
                       + probe.getProbeMethodName()
                       + " threw an exception");
      }
      
      
      final Throwable error = data.getInvocationThrownException();
      final String component = formatParameterizedResource (data);
      // An IOException with message closed on component Sockets yields "Sockets:
      // java.io.IOException: closed"; a null exception message appears as null.
      final String errorMessage =  component + ": " + error.getClass().getName() + ": " + error.getMessage();
      
      if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication (errorMessage)) {
        try {
          final String name = formatParameterizedName(data);

          // Without a metric name the error stays flagged, but no boundary error or counter
          // increment is recorded; only a debug line is written.
          if (name != null) {
            getAgent ().IAgent_getComponentTracer().noteBoundaryError();
            getDataAccumulatorFactory ().getLongIntervalCounterDataAccumulator (name)
            .ILongIntervalCounterDataAccumulator_addSingleIncident();
          } else {
            final ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
            Log.out.debug ("ExceptionErrorReporter: " + probe.getRuntimeFullClassName() + "." 
              + probe.getProbeMethodName () + " failed to format metric name.");
          }
          
        } catch (final ESEException e) {
          // A metric type conflict fails an assertion instead of propagating.
          Assertion.wilyFail("Metric type conflict");
        }
      }
    }
  }
}
