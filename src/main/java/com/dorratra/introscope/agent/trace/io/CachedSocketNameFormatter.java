/*
 * Supplies the resource name and address of a traced Socket to the inherited cached-name
 * formatting. Both values are read back from the SocketMap entry that mapping tracers record for
 * that socket.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.net.InetSocketAddress;
import java.net.Socket;

public class CachedSocketNameFormatter extends APartialMetricCachedSocketNameFormatter {

	public CachedSocketNameFormatter(IAgent agent) {
		super(agent);
	}
	
	protected final ResourceAndAddress getResourceAndAddress( InvocationData data ) {
		
		Object invocationObject = data.getInvocationObject();
		if (invocationObject instanceof Socket) {

			String resourceName = SocketMap.getResourceName(invocationObject);
			InetSocketAddress inetAddress = SocketMap.getAddress(invocationObject);

			if ((resourceName != null) && (inetAddress != null)) {
				return new ResourceAndAddress(resourceName, inetAddress);
			}
		}
		
		// Null when the object is not a Socket or when either SocketMap lookup finds nothing.
		return null;
	}
	
}
