package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer that adds data to a temporal counter.
 * 
 */
public final class SummaryReceiveMethodPerIntervalCounter extends ASingleMetricTracerFactory
{
  public SummaryReceiveMethodPerIntervalCounter (
                                       IAgent ownerAgent,
                                       AttributeListing attributeListing,
                                       ProbeIdentification previousProbeReport,
                                       Object factoryCorrelation) 
  {
    super (ownerAgent, attributeListing, previousProbeReport, factoryCorrelation);
  }
  
  /**
   * In the start of the execution of the method being traced, add it to the
   * blame stack if enabled.
   * 
   * @param reentrancyLevel The level of reentrancy of this methods trace.
   * @param invocationData A mask of the actual data elements available to the
   *          tracer.
   */
  public final void ITracer_startTrace (
                                int reentrancyLevel, 
                                InvocationData invocationData) 
  {
    addToBlameStackIfEnabled(invocationData);
  }

  protected final IDataAccumulator createDataAccumulator (String formattedName) 
  {
    return getDataAccumulatorFactory ().safeGetLongIntervalCounterDataAccumulator (formattedName);
  }

  /**
   * Finish the trace and create data for metrics update.
   * 
   * @param reentrancyLevel The level of reentrancy of this methods trace.
   * @param invocationData A mask of the actual data elements available to the
   *          tracer.
   */
  public final void ITracer_finishTrace (
                                 int reentrancyLevel, 
                                 InvocationData invocationData) 
  {
  	// The blame stack entry is removed before any early return, so every start that pushed an
  	// entry gets a matching removal even when nothing is counted.
  	BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
    // Only count incidents when a method result is available and is not null.
    if (invocationData.hasMethodResultAvailable() && invocationData.getInvocationReturnValueAsObject() != null)
    {
      // Results rejected by the result filter are not counted, although the blame stack entry has
      // already been removed above.
      if (!invocationPassesResultFilter(invocationData))
      {
        // Do not count a rejected result
        return;
      }

      // The cast holds because createDataAccumulator only ever returns a long interval counter
      // accumulator.
      ILongIntervalCounterDataAccumulator accumulator = (ILongIntervalCounterDataAccumulator) getDataAccumulator(invocationData);
      
      if (!accumulator.IDataAccumulator_isShutOff()) // short-cut test
      {
        // count the incident
        accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);  
      }
    }
  }
  
}
