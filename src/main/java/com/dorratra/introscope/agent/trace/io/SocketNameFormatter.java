/*
 * Supplies the resource name and remote address for socket metric naming from the information
 * recorded in SocketMap. The base class does the formatting.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * For Metrics that become Socket:<resource name> and /Servers/<Resource Name>
 *
 */
public class SocketNameFormatter extends ASocketNameFormatter {

  /**
   * Constructor.
   * @param agent
   */
  public SocketNameFormatter(IAgent agent) {
    super(agent);
  }

  /***************************************************************************
   * 
   * @param data
   * @return
   * @see com.dorratra.introscope.agent.trace.io.ASocketNameFormatter#getResourceAndAddress(com.dorratra.introscope.agent.trace.InvocationData)
   * 
   **************************************************************************/
  @Override
  protected ResourceAndAddress getResourceAndAddress(InvocationData data) {
    // A result is returned only when the invocation object is a Socket with both a resource name
    // and an address recorded in SocketMap. Any other object, or a partial record, gives null.
    Object invocationObject =  data.getInvocationObject();
    if( invocationObject instanceof Socket) {
      String resource = SocketMap.getResourceName(invocationObject);
      InetSocketAddress address = SocketMap.getAddress(invocationObject);
      if( resource != null && address != null) {
        return new ResourceAndAddress(resource, address);
      }
    }
    return null;
  }    
}
