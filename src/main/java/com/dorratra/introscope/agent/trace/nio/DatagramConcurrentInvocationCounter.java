/*
 * Allocates a concurrent-invocation tracer for a DatagramChannel call only when the channel's
 * remote address passes DatagramChannelMap.isRequired and a metric name can be formatted;
 * otherwise it returns null and the call is not traced.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramConcurrentInvocationCounter
  extends ChannelConcurrentInvocationCounter
{
  public DatagramConcurrentInvocationCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  public final ITracer ITracerFactory_allocateTracer(int proxiedTracerID, InvocationData invocationData)
  {
	Object invocationObject = invocationData.getInvocationObject();
    if ((invocationObject instanceof DatagramChannel))
    {
      DatagramChannel channel = (DatagramChannel)invocationObject;
      // For an unconnected channel the remote address is null, so isClientConnection finds no
      // entry and isRequired falls through to the server port check on the local port.
      InetSocketAddress mappedAddr = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
      
      boolean required = DatagramChannelMap.isRequired(channel, mappedAddr, getAgent());
      if(required){
    	  String formattedName = formatParameterizedName(invocationData);
          // A null name means the formatter could not build one, for example because there was no
          // map entry, so no tracer is allocated.
          if (formattedName != null)
          {
            return allocateTracer(invocationData, formattedName);
          }
      }
    }
    else
    {
      // Any other invocation object triggers an assertion and gets no tracer.
      Assertion.wilyAssert("Instrumentation error: invocation object not a DatagramChannel");
    }
	  
    return null;
  }
}
