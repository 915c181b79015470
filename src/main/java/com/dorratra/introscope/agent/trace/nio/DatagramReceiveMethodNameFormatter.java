/*
 * Name formatter for receive-style DatagramChannel methods that uses the returned sender address,
 * not the channel's connected address, as the DatagramChannelMap key. It returns null when there
 * is no result, the result is not an InetSocketAddress, or the map lacks a name or an address for
 * that sender.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DatagramReceiveMethodNameFormatter
  extends ASocketNameFormatter
{
  public DatagramReceiveMethodNameFormatter(IAgent agent)
  {
    super(agent);
  }
  
  protected ASocketNameFormatter.ResourceAndAddress getResourceAndAddress(InvocationData invocationData)
  {
	Object invocationObject = invocationData.getInvocationObject();
    if ((invocationObject instanceof DatagramChannel) && invocationData.hasMethodResultAvailable())
    {
      Object result = invocationData.getInvocationReturnValueAsObject();
      // A null result, such as a non-blocking receive that found no datagram, yields no name pair.
      if(result != null && result instanceof InetSocketAddress)
      {      
	      DatagramChannel channel = (DatagramChannel)invocationObject;
	      InetSocketAddress mappedAddr = (InetSocketAddress)result;
	      	
	      String resourceName = DatagramChannelMap.getResourceName(channel, mappedAddr);
	      // For an entry written by the receive mapping tracer this is the channel's local host
	      // and port, not the sender.
	      InetSocketAddress address = DatagramChannelMap.getAddress(channel, mappedAddr);
	      
	      if ((resourceName != null) && (address != null))
	      {      
	    	return new ASocketNameFormatter.ResourceAndAddress(resourceName, address);
	      }
      }
    }
    return null;
  }
}
