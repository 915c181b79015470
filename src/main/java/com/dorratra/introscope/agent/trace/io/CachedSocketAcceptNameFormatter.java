/*
 * Supplies the resource name and address for an accept call on a ServerSocket to the inherited
 * cached-name formatting. The name comes from SocketMap. The address is rebuilt on every call from
 * the server socket's local port, with no stored host.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class CachedSocketAcceptNameFormatter extends APartialMetricCachedSocketNameFormatter {

	public CachedSocketAcceptNameFormatter(IAgent agent) {
		super(agent);
	}
	
	protected final ResourceAndAddress getResourceAndAddress( InvocationData data ) {

		Object invocationObject = data.getInvocationObject();
		if (invocationObject instanceof ServerSocket) {

			String resourceName = SocketMap.getResourceName(invocationObject);
			InetSocketAddress inetAddress = new InetSocketAddress(((ServerSocket) invocationObject).getLocalPort());

			if ((resourceName != null) && (inetAddress != null)) {
				return new ResourceAndAddress(resourceName, inetAddress);
			}
		}
		
		// Any other invocation object, or a server socket with no SocketMap resource name, yields
		// null.
		return null;
	}
	
}
