/*
 * Supplies the resource name and address used in metric names for a DatagramChannel call by
 * looking up the channel's connected remote address in DatagramChannelMap. It returns null when
 * the object is not a channel or when either value is missing.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class DatagramNameFormatter
  extends ASocketNameFormatter
{
  public DatagramNameFormatter(IAgent agent)
  {
    super(agent);
  }
  
  protected ASocketNameFormatter.ResourceAndAddress getResourceAndAddress(InvocationData invocationData)
  {
	  Object invocationObject = invocationData.getInvocationObject();
    if ((invocationObject instanceof DatagramChannel))
    {
      DatagramChannel datagramChannel = (DatagramChannel)invocationObject;

      // Null when the channel is not connected; put never stores a null key, so both lookups then
      // return null.
      InetSocketAddress mappedAddr = (InetSocketAddress)datagramChannel.socket().getRemoteSocketAddress();
      String resourceName = DatagramChannelMap.getResourceName(datagramChannel, mappedAddr);
      InetSocketAddress address = DatagramChannelMap.getAddress(datagramChannel, mappedAddr);
      
      // Both values are needed to build the pair; a partial result yields null.
      if ((resourceName != null) && (address != null))
      {
        return new ASocketNameFormatter.ResourceAndAddress(resourceName, address);
      }
    }
    return null;
  }
}
