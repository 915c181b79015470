/*
 * After a receive-style DatagramChannel method returns the sender's InetSocketAddress, records a
 * server entry in DatagramChannelMap keyed by that sender. The stored value is the channel's local
 * host name and port. The work is in finishTrace because the sender is known only from the return
 * value; allocation checks only the object's type.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramReceiveMethodMappingTracer
  extends ABundledTracerFactory
  implements ITracer
{
  private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
  
  public DatagramReceiveMethodMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification pProbe, Object pSampleTracedObject)
  {
    super(agent, parameters, pProbe, pSampleTracedObject);
  }
  
  protected final IDataAccumulator createDataAccumulator(String formattedName)
  {
    // Creates an integer rate accumulator under the given name through the factory's safeGet
    // variant.
    return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedName);
  }
  
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return this.fReentrancyLevel;
  }
  
  public final boolean ITracerFactory_isShutoff()
  {
    // Never shut off, so receive mappings keep being recorded.
    return false;
  }
  
  public final ITracer ITracerFactory_allocateTracer(int proxiedTracerID, InvocationData invocationData)
  {
	Object invocationObject = invocationData.getInvocationObject();
    if ((invocationObject instanceof DatagramChannel))
    {
      return this;
    }
    else
    {
      Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel");
    }
    
    return null;
  }
  
  public final void ITracerFactory_releaseTracer(int proxiedTracerID, ITracer tracer) {}
  
  public final void ITracer_startTrace(int proxiedTracerID, InvocationData invocationData) {}
  
  public final void ITracer_finishTrace(int proxiedTracerID, InvocationData invocationData)
  {
    DatagramChannel channel = (DatagramChannel)invocationData.getInvocationObject();
    // Without an available result the mapping cannot be made, so only an assertion is raised.
    if (invocationData.hasMethodResultAvailable())
    {
      Object returnValue = invocationData.getInvocationReturnValueAsObject();
      // A null result, which DatagramChannel.receive returns in non-blocking mode when no datagram
      // is waiting, is skipped silently.
      if (returnValue != null)
      {
	    if(returnValue instanceof InetSocketAddress)
	    {
	    	InetSocketAddress mappedAddr = (InetSocketAddress)returnValue;
	    	// The value describes this channel's local end; for example a channel bound to port
	    	// 9000 stores the local address's host name with port 9000. getHostName may perform a
	    	// name lookup.
	    	InetSocketAddress addr = new InetSocketAddress(channel.socket().getLocalAddress().getHostName(), channel.socket().getLocalPort());	    
	    	// Flagged as not client, so isRequired applies the server port filter to this sender.
	    	// The first entry recorded for a sender is kept.
	    	DatagramChannelMap.put(channel, mappedAddr, getNameParameter(), addr, false);
	    }
	    else
	    {
	      Assertion.wilyAssert("Instrumentation error: instrumented method return value is not an InetSocketAddress");
	    }
      }
    }
    else
    {
      Assertion.wilyAssert("Instrumentation error: instrumented method return value is not available");
    }
  }
}
