/*
 * Times calls to backends through the blame-point tracer machinery. On start it formats a
 * component name, placing it under "Backends|" when needed, and stores it in the invocation data
 * at this tracer's index before starting the blame-point trace. On finish it reads the stored name
 * back, so both ends use the same string without formatting again. It also marks the blame stack
 * entry as a backend and creates backend-specific accumulators from the data accumulator factory.
 * The reentrancy level is fixed at instance and the factory never reports itself shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.properties.AttributeListing;

/**
 * Maintains results of instrumented methods that make requests of backends
 * (i.e., other systems that provide services to this one). This is similar to
 * the BlamePointTracer: it tracks the time spent waiting for the backends.
 * 
 */
public class BackendTracer extends BlamePointTracer
{

  private final static String kBackendsCategoryPrefix = "Backends|";

  public BackendTracer (IAgent agent, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
  {
    super (agent, tracerParameters, probeIdentification, sampleTracedObject);
  }

  public void ITracer_startTrace (int tracerIndex, InvocationData invocationData)
  {
    // Stored per tracer index so the finish call reads this exact name instead of recomputing it
    // from the invocation data.
    String externalName = getComponentName (invocationData);
    invocationData.setComponentNameAt (externalName, tracerIndex);
    doStartBackendTrace (tracerIndex, invocationData, externalName);
  }

  protected void doStartBackendTrace (int tracerIndex, InvocationData invocationData, String externalName)
  {
    doStartBlamePointTrace (tracerIndex, invocationData, externalName);
  }

  protected void addComponentToBlameStack (String externalName, InvocationData currentInvocationData)
  {
    ComponentTracer componentTracer = getComponentTracer ();
    // The superclass entry is added first, so the current stack fetched afterwards is the one
    // marked as a backend under this name.
    super.addComponentToBlameStack (externalName, currentInvocationData);
    // Mark this point in the stack as being a backend
    IBlameStack myCurrentStack = currentInvocationData.getStack (componentTracer, true);
    componentTracer.setBackend (myCurrentStack, externalName);
  }

  public void ITracer_finishTrace (int tracerIndex, InvocationData invocationData)
  {
    String externalName = invocationData.getComponentNameAt (tracerIndex);
    // The component tracer is told the backend boundary has ended, using the name recorded at
    // start, before the blame-point trace finishes.
    getComponentTracer ().endBoundaryPopped (externalName);
    doFinishBlamePointTrace (tracerIndex, invocationData, externalName);
  }

  public boolean ITracerFactory_isShutoff ()
  {
    return false;
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel ()
  {
    return ReentrancyLevel.kInstance;
  }

  protected String getComponentName (InvocationData invocationData)
  {
    String metricPart = formatParameterizedName (invocationData);
    // Only the leading text is checked, so "Db|Query" becomes "Backends|Db|Query" while
    // "Backends|Db" is left as is.
    if (!metricPart.startsWith ("Backends"))
    {
      metricPart = kBackendsCategoryPrefix + metricPart;
    }
    return (metricPart);
  }
  
  /**
   * Unlike the create methods below, this uses the general accumulator getter rather than a
   * backend one.
   */
  public IIntegerAverageDataAccumulator getResponseTimeAccumulator(String dataPath)
  {
    return (getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(dataPath));
  }
  
  public ILongIntervalCounterDataAccumulator getPerIntervalAccumulator(String dataPath)
  {
    return (getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(dataPath));
  }

  /**
   * Each create method swaps in the backend variant from the accumulator factory. The errors and
   * per-interval accumulators use the same factory call, and the stalls accumulator is an
   * aggregating fluctuating counter.
   */
  protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator (String metricName)
  {
    return getDataAccumulatorFactory ().safeGetBackendIntegerAverageDataAccumulator (metricName);
  }

  protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator (String metricName)
  {
    return getDataAccumulatorFactory ().safeGetBackendLongIntervalCounterDataAccumulator (metricName);
  }

  protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator (String metricName)
  {
    return getDataAccumulatorFactory ().safeGetBackendIntegerFluctuatingCounterDataAccumulator (metricName);
  }

  protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator (String metricName)
  {
    return getDataAccumulatorFactory ().safeGetBackendLongIntervalCounterDataAccumulator (metricName);
  }

  protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator (String metricName)
  {
    return getDataAccumulatorFactory ().safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator (metricName);
  }

}
