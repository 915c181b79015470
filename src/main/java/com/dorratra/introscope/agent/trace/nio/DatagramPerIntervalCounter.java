package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Unlike the rate tracer, this one applies the required filter when the tracer is allocated, so
 * createDataAccumulator only needs to format the name.
 */
public final class DatagramPerIntervalCounter
  extends ChannelPerIntervalCounter
  implements ITracer
{
  public DatagramPerIntervalCounter(IAgent agent, AttributeListing pParameters, ProbeIdentification pProbe, Object pSampleTracedObject)
  {
    super(agent, pParameters, pProbe, pSampleTracedObject);
  }
  
  public final ITracer ITracerFactory_allocateTracer(int proxiedTracerID, InvocationData invocationData)
  {
	Object invocationObject = invocationData.getInvocationObject();
    if ((invocationObject instanceof DatagramChannel))
    {
      DatagramChannel channel = (DatagramChannel)invocationObject;
      InetSocketAddress mappedAddr = (InetSocketAddress)channel.socket().getRemoteSocketAddress();    
      
      boolean required = DatagramChannelMap.isRequired(channel, mappedAddr, getAgent());
      if(required){
    	  return this;
      }
    }
    else
    {
      Assertion.wilyAssert( "Instrumentation error: instrumented object is not a DatagramChannel");
    }
    return null;
  }
  
  protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData)
  {
    String formattedName = formatParameterizedName(invocationData);
    if (formattedName != null)
    {
      return createDataAccumulator(formattedName);
    }
    return null;
  }
}
