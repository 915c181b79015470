package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Tracer factory that builds tracers that count specified events at every
 * interval.
 * 
 */
public final class SocketPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer
{
  public SocketPerIntervalCounter (
                                   IAgent ownerAgent,
                                   AttributeListing attributeListing,
                                   ProbeIdentification previousProbeReport,
                                   Object nameProvider) 
  {
    super (ownerAgent, attributeListing, previousProbeReport, nameProvider);
  }

  /**
   * Possibly allocate one tracer for the instrumentation represented by the
   * InvocationData
   * 
   * @param reentrancyLevel The level of reentrancy of this methods trace.
   * @param invocationData A mask of the actual data elements available to the
   *          tracer. Should be used to allocate additional data elements.
   * @return A tracer implementation instantiated and prepared for the
   *         execution, or null if the factory cannot instrument the given
   *         method.
   */
  public final ITracer ITracerFactory_allocateTracer (
                                       int reentrancyLevel,
                                       InvocationData invocationData) 
  {
    Object invocationObject = invocationData.getInvocationObject ();
    // The tracer is handed out only for socket or server socket channels that SocketChannelMap
    // marks as required for this agent and that already have a resource name; any other object
    // gets no tracer.
    if ((invocationObject instanceof SocketChannel || invocationObject instanceof ServerSocketChannel) 
        && SocketChannelMap.isRequired (invocationObject, getAgent ())
        && SocketChannelMap.getResourceName (invocationObject) != null)
    {
      // The factory is its own tracer, so one shared instance serves every allocation and must
      // keep no per-call state in fields.
      return this;
    }
    return null;
  }

  /**
   * Returns null when the parameterized name cannot be formatted, so no accumulator exists for
   * that invocation.
   */
  protected final ILongIntervalCounterDataAccumulator createDataAccumulator (InvocationData invocationData) 
  {
    String formattedName = formatParameterizedName (invocationData);
    if (formattedName != null)
    {
      return createDataAccumulator(formattedName);
    }
    return null;
  }
}
