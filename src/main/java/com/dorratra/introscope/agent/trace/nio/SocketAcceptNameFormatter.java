package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * This class is used to create the Dynamic Backend Node names used
 * by accept probe tracers on ServerSocketChannel.  The name
 * is the resource name of the Backend, together with the
 * local port of the server socket channel.
 * This formatter is informed of the resource that's being connected 
 * to (a String). 
 */
public class SocketAcceptNameFormatter extends ASocketNameFormatter {
	public SocketAcceptNameFormatter (IAgent agent) {
		super (agent);
	}

	/**
	 * determine resource name and address for this object
	 * @param invocationData invocation info (object, params, timer, etc)
	 * @return information about the resource name and address for this object
	 */
	protected ResourceAndAddress getResourceAndAddress (InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject();
		String resourceName = null;
		InetSocketAddress addr = null;
		if (tracedObject instanceof ServerSocketChannel) {
			// The address is always the wildcard address with the server's local port, matching
			// the one recorded by SocketAcceptMappingTracer.
			resourceName = SocketChannelMap.getResourceName(tracedObject);
			addr = new InetSocketAddress(((ServerSocketChannel)tracedObject).socket().getLocalPort());
		}
		// Returns null when no resource name has been mapped for this server channel, for example
		// before its first accept.
		if (resourceName == null || addr == null) {
			return null;
		}
		return new ResourceAndAddress (resourceName, addr);
	}	// getResourceAndAddress
}	// SocketAcceptNameFormatter
