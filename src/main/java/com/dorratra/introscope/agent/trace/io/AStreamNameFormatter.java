/*
 * Finds the resource and address behind an invocation's stream or socket object through StreamMap
 * or SocketMap. The cached socket name formatting of the base class then uses that information.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class AStreamNameFormatter
	extends ACachedSocketNameFormatter
{

	public AStreamNameFormatter(IAgent agent) {
		super(agent);
	}

	@Override
	protected ResourceAndAddress getResourceAndAddress(final InvocationData data) {
	    final Object invocationObject = data.getInvocationObject();
		// Streams are checked before sockets. For any other object the result is null, and the
		// base formatter then returns a null name.
		if (invocationObject instanceof InputStream || invocationObject instanceof OutputStream) {
		    return StreamMap.getResourceAndAddressName(invocationObject);
		} else if (invocationObject instanceof Socket) {
		    return SocketMap.getResourceAndAddressName((Socket) invocationObject);
		}
		return null;
	}

	
}
