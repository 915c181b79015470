/*
 * Traces SocketChannel calls as backend calls, but only for client connections that
 * SocketChannelMap has recorded and the channel configuration accepts. isRequired filters the
 * calls, and getComponentName builds the component name from the configured name format.
 * getResourceAddress reads the remote address from the stored map entry. getAnnotationTitle labels
 * each call with the probed method name.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SocketBackendTracer extends ChannelBackendTracer {
	
	public SocketBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
	
	/**
	 * Returns null, so no name is given, for non-SocketChannel objects and for channels the map
	 * does not accept.
	 */
	protected final String getComponentName(InvocationData invocationData) {
		Object invocationObject = invocationData.getInvocationObject();
		if (invocationObject instanceof SocketChannel) {
			SocketChannel channel = (SocketChannel) invocationObject;
			if (SocketChannelMap.isRequired(channel, getAgent())) {
                return formatParameterizedName(invocationData);
			}
		}

		return null;
	}
	
	@Override
    protected final boolean isRequired(InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject instanceof SocketChannel) {
            SocketChannel channel = (SocketChannel) invocationObject;
            if (SocketChannelMap.isRequired(channel, getAgent())) {
                return SocketChannelMap.isClientConnection(channel);
            }
        } else {
            Assertion.wilyAssert("Instrumentation error: invocation object not a SocketChannel");
        }
        return false;
    }

    @Override
    protected String getAnnotationTitle(InvocationData invocationData) {
        return "Socket " + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
    }

    @Override
    protected InetSocketAddress getResourceAddress(InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        return SocketChannelMap.getAddress(invocationObject);	    
    }

}
