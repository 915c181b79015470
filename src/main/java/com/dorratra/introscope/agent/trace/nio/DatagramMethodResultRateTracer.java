/*
 * Rate tracer for DatagramChannel methods that checks only the object's type at allocation and
 * makes its filtering decision when the data accumulator is created. The accumulator is null when
 * DatagramChannelMap.isRequired rejects the channel's remote address or when no metric name can be
 * formatted.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramMethodResultRateTracer
  extends ChannelMethodResultRateTracer
  implements ITracer
{
  public DatagramMethodResultRateTracer(IAgent agent, AttributeListing pParameters, ProbeIdentification pProbe, Object pSampleTracedObject)
  {
    super(agent, pParameters, pProbe, pSampleTracedObject);
  }
  
  public final ITracer ITracerFactory_allocateTracer(int proxiedTracerID, InvocationData invocationData)
  {
	Object invocationObject = invocationData.getInvocationObject();
    if ((invocationObject instanceof DatagramChannel))
    {
      return this;
    }
    Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel");
    
    return null;
  }
  
  protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData invocationData)
  {
    // allocate has already required a DatagramChannel, which this cast relies on.
    DatagramChannel channel = (DatagramChannel)invocationData.getInvocationObject();
    
    // Null for an unconnected channel; isRequired then falls back to the server port filter on the
    // local port.
    InetSocketAddress mappedAddr = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
    
    boolean required = DatagramChannelMap.isRequired(channel, mappedAddr, getAgent());
    if(required){    
	    String formattedName = formatParameterizedName(invocationData);
	    // Without a formatted name, for example when there is no map entry for the address, no
	    // accumulator is created.
	    if (formattedName != null)
	    {
	      return createDataAccumulator(formattedName);
	    }
    }
    return null;
  }
}
