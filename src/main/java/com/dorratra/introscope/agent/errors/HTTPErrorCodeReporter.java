/*
 * Tracer factory that treats a traced call's first Integer argument of 400 or more as an HTTP
 * error. On finish it builds a size-limited message and flags it through ErrorReportingService. If
 * the error is new, it notes a boundary error and adds one incident to the long interval counter
 * under the formatted name. Starting a trace does nothing, and no data accumulator is created
 * here.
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

public class HTTPErrorCodeReporter extends ASingleMetricTracerFactory {
  public static final int FirstRealHttpError = 400;
  
  public HTTPErrorCodeReporter (
          final IAgent agent,
          final AttributeListing parameters,
          final ProbeIdentification probeInformation,
          final Object tracedThis
          ) {
    super (agent, parameters, probeInformation, tracedThis);
  }
  
  public final void ITracer_startTrace (
                            final int tracerIndex,
                            final InvocationData data)
  {
  }


  protected IDataAccumulator createDataAccumulator ( final String formattedMetricName) {
    return null;
  }
  
  private String buildErrorMessage(final InvocationData data) {
	// Arguments (404, "Not Found") give "HTTP Error Code: 404: Not Found", and (500) alone gives
	// "HTTP Error Code: 500". A first argument of 302 or one that is not an Integer gives null, as
	// do absent or zero arguments.
	if (data.hasInvocationParametersAvailable() && data.getInvocationParameterCount() != 0) {
      final Object firstParameter = data.getInvocationParameterAsObject(0);
      if (!(firstParameter instanceof Integer)) {
        return null;
      }
      
      final Integer httpErrorCode = (Integer) firstParameter;
      if (httpErrorCode.intValue() < FirstRealHttpError) {
    	  return null;
      }
      
      // The second parameter contains the HTTP status code message.
      final StringBuffer answer = new StringBuffer("HTTP Error Code: ");
      
      answer.append(httpErrorCode.toString());
      if (data.getInvocationParameterCount() >= 2) {
    	  answer.append(": ");
    	  // String.valueOf turns a null second argument into the text null.
    	  answer.append(String.valueOf(data.getInvocationParameterAsObject(1)));
      }

      return InvocationData.limitSize(answer.toString());
	}
	return null;
  }
  
  public final void ITracer_finishTrace (
          final int tracerIndex, 
          final InvocationData data)
  {
	  final String errorMessage = buildErrorMessage(data);
	  if (errorMessage != null) {
		  if (ErrorReportingService.flagErrorInManagedApplication(errorMessage)) {
			  try {
				  getAgent().IAgent_getComponentTracer().noteBoundaryError();
				  getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(getFormattedName())
				  .ILongIntervalCounterDataAccumulator_addSingleIncident();
			  } catch (final ESEException e) {
				  // A metric type conflict on the counter fails an assertion instead of
				  // propagating the exception.
				  Assertion.wilyFail("Metric type conflict");
			  }
		  }

	  }
  }

}
