/*
 * Per-interval counter for receive-style DatagramChannel methods. Allocation checks that the
 * object is a channel and that the first argument is a ByteBuffer. The required check and naming
 * wait until accumulator creation, because the sender address is known only from the method's
 * return value.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public final class DatagramReceiveMethodPerIntervalCounter
  extends ChannelPerIntervalCounter
  implements ITracer
{
  public DatagramReceiveMethodPerIntervalCounter(IAgent agent, AttributeListing pParameters, ProbeIdentification pProbe, Object pSampleTracedObject)
  {
    super(agent, pParameters, pProbe, pSampleTracedObject);
  }
  
  public final ITracer ITracerFactory_allocateTracer(int proxiedTracerID, InvocationData invocationData)
  {
	Object invocationObject = invocationData.getInvocationObject();
	// The instanceof test on argument 0 also rejects a null buffer.
	if ((invocationObject instanceof DatagramChannel) && invocationData.hasInvocationParametersAvailable() && (invocationData.getInvocationParameterAsObject(0) instanceof ByteBuffer))
    {
      return this;
    }
    Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter of type ByteBuffer");
    
    return null;
  }
  
  protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData)
  {
	DatagramChannel channel = (DatagramChannel)invocationData.getInvocationObject();
	Object result = null;
	// With no result available this returns null without raising an assertion, unlike the receive
	// mapping tracer.
	if (invocationData.hasMethodResultAvailable())
	{
	  result = invocationData.getInvocationReturnValueAsObject();
	  // A null return, for example a non-blocking receive with no datagram, yields a null
	  // accumulator.
	  if (result != null)
      {
		if(result instanceof InetSocketAddress)
        {
		    InetSocketAddress mappedAddr = (InetSocketAddress)result;    
	    	// Looked up by sender: an entry recorded as server, or no entry at all, sends the
	    	// decision to the server port filter on the channel's local port, while a client entry
	    	// uses the host and port filters.
	    	boolean required = DatagramChannelMap.isRequired(channel, mappedAddr, getAgent());
	    	if(required)
	    	{	    		
	    		String formattedName = formatParameterizedName(invocationData);
	    		if (formattedName != null)
	    		{
	    			return createDataAccumulator(formattedName);
	    		}    
	    	}    
        }
        else
        {
    	  // Any non-null result of another type means the probe is attached to the wrong method.
    	  Assertion.wilyAssert("Instrumentation error: instrumented method return value is not an InetSocketAddress");
        }
      }
	}
	return null;
  }
}
