/*
 * Supplies the base socket name formatter with a resource name and address for NIO socket
 * channels. Both values are looked up in SocketChannelMap by the channel being traced, and any
 * other invocation object yields null.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class SocketNameFormatter extends ASocketNameFormatter
{  
  public SocketNameFormatter (IAgent ownerAgent)
  {
    super (ownerAgent);
  }

  protected ASocketNameFormatter.ResourceAndAddress getResourceAndAddress (InvocationData data)
  {
    Object invocationObject = data.getInvocationObject ();
    if (invocationObject instanceof SocketChannel)
    {
      String resourceName = SocketChannelMap.getResourceName (invocationObject);
      InetSocketAddress socketAddress = SocketChannelMap.getAddress(invocationObject);
      // Both lookups must succeed; a channel with only one of the two entries gives null rather
      // than a partial pair.
      if (resourceName != null && socketAddress != null)
      {
        return new ResourceAndAddress (resourceName, socketAddress);
      }
    }
    return null;
  }

}
