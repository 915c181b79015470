/*
 * Supplies the resource name and address for an accept call on a ServerSocket to
 * ASocketNameFormatter. It pairs the SocketMap resource name with an address rebuilt from the
 * server's local port each time.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class SocketAcceptNameFormatter extends ASocketNameFormatter {

	public SocketAcceptNameFormatter(IAgent agent) {
		super(agent);
	}

	
	protected  ResourceAndAddress getResourceAndAddress( InvocationData data ) {

		Object invocationObject = data.getInvocationObject();
		if (invocationObject instanceof ServerSocket) {

			String resourceName = SocketMap.getResourceName(invocationObject);
			InetSocketAddress inetAddress = new InetSocketAddress(((ServerSocket) invocationObject).getLocalPort());

			if ((resourceName != null) && (inetAddress != null)) {
				return new ResourceAndAddress(resourceName, inetAddress);
			}
		}
		
		// Any other invocation object, or one without a SocketMap resource name, yields null.
		return null;
	}
	
}
