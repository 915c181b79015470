/*
 * Supplies the resource name and address for socket names on a connect-style call. The resource
 * name comes from the channel's SocketChannelMap entry, and the address comes from the call's
 * first argument.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class SocketConnectNameFormatter extends ASocketNameFormatter {

    public SocketConnectNameFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * Returns null for non-SocketChannel objects or when either part is missing. An unmapped
     * channel has no resource name, so it is not named.
     */
    protected ResourceAndAddress getResourceAndAddress(InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject instanceof SocketChannel) {
            String resource = SocketChannelMap.getResourceName(invocationObject);
            InetSocketAddress address = (InetSocketAddress) invocationData.getInvocationParameterAsObject(0);
            if ((resource != null) && (address != null)) {
                return new ResourceAndAddress(resource, address);
            }
        }

       return null;
    }
}
