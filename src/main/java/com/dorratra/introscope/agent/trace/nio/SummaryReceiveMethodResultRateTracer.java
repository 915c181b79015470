package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Tracer that captures the rate bytes read through a datagram socket.
 * 
 */
public final class SummaryReceiveMethodResultRateTracer extends ABundledTracerFactory implements ITracer
{
  /**
   * Computed once at construction from a request for no reentrancy tracking; the getter below
   * always returns this same value.
   */
  private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);

  public SummaryReceiveMethodResultRateTracer (
                                               IAgent ownerAgent,
                                               AttributeListing attributeListing,
                                               ProbeIdentification previousProbeReport,
                                               Object factoryCorrelation) 
  {
    super (ownerAgent, attributeListing, previousProbeReport, factoryCorrelation);
  }

  protected final IDataAccumulator createDataAccumulator (String formattedName) 
  {
    return getDataAccumulatorFactory ().safeGetIntegerRateDataAccumulator (formattedName);
  }

  /**
   * Specifies what reentrancy facilities this tracer provides. ie. None,
   * PerThread, PerFactory, Global...
   * 
   * @return A symbol from the ReentrancyLevel interface.
   */
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel () 
  {
      return fReentrancyLevel;
  }
  
  /**
   * The factory never reports itself as shut off; shut-off is checked per accumulator in
   * finishTrace instead.
   */
  public final boolean ITracerFactory_isShutoff()
  {
    return false;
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
    ITracer result;
    Object invocationObject = invocationData.getInvocationObject ();

    // Only DatagramChannel receive calls with exactly one ByteBuffer parameter get a tracer;
    // startTrace and finishTrace cast parameter 0 to ByteBuffer without checking, so this gate
    // must stay in step with them.
    if (invocationObject instanceof DatagramChannel)
    {
      // And the parameter must be a ByteBuffer
      if (invocationData.getInvocationParameterCount () == 1 && invocationData.getInvocationParameterAsObject (0) instanceof ByteBuffer)
      {
        result = this;
      }
      else
      {
        Assertion.wilyAssert ("Instrumentation error: method parameter not a ByteBuffer");
        result = null;
      }
    }
    else
    {
      Assertion.wilyAssert ("Instrumentation error: instrumented object is not a DatagramChannel");
      result = null;
    }
    
    return result;
  }

  /**
   * In the start of the execution of the method being traced, remember the
   * buffer's start position.
   * 
   * @param reentrancyLevel The level of reentrancy of this methods trace.
   * @param invocationData A mask of the actual data elements available to the
   *          tracer.
   */
  public final void ITracer_startTrace (
                                int reentrancyLevel, 
                                InvocationData invocationData) 
  {
    // Stores the buffer position before the read so finishTrace can work out the byte count from
    // how far the position moved.
    ByteBuffer buffer = (ByteBuffer) invocationData.getInvocationParameterAsObject (0);
    invocationData.put ("startPosition", buffer.position ());
  }

  /**
   * Deallocate this tracer.
   * 
   * @param reentrancyLevel The level of reentrancy of this methods trace.
   * @param tracer A previously allocated tracer to be deallocated.
   */
  public final void ITracerFactory_releaseTracer (
                                   int reentrancyLevel, 
                                   ITracer tracer) 
  {
  }

  /**
   * Increment metric by number of bytes read.
   * 
   * @param reentrancyLevel The level of reentrancy of this methods trace.
   * @param invocationData A mask of the actual data elements available to the
   *          tracer.
   */
  public final void ITracer_finishTrace (
                                 int reentrancyLevel, 
                                 InvocationData invocationData) 
  {
    // The accumulator is looked up by the factory's fixed formatted name, so all traced channels
    // feed one shared rate metric.
    IIntegerRateDataAccumulator accumulator = (IIntegerRateDataAccumulator) createDataAccumulator(getFormattedName());
    
    // Reads that threw are skipped, so a partial position change after an exception is never
    // counted.
    if (!accumulator.IDataAccumulator_isShutOff() && !invocationData.hasInvocationThrownException ())
    {
      int startPosition = ((Integer) invocationData.get ("startPosition")).intValue ();
      ByteBuffer buffer = (ByteBuffer) invocationData.getInvocationParameterAsObject (0);
            
      // Bytes read is the position advance, for example position 100 at start and 612 at finish
      // gives 512; zero or negative deltas are not recorded.
      int bytesRead = buffer.position () - startPosition;
      if (bytesRead > 0)
      {
        accumulator.IIntegerRateDataAccumulator_addBatchIncidents (bytesRead);  
      }
    }
  }

}
