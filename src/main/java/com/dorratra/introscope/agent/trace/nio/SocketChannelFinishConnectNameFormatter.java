/*
 * Supplies the resource name and remote address for socket names on a SocketChannel that has
 * already completed its connection. The resource name comes from the channel's SocketChannelMap
 * entry, and the address comes from the live socket.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class SocketChannelFinishConnectNameFormatter extends ASocketNameFormatter {

    public SocketChannelFinishConnectNameFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * Returns null when the object is not a SocketChannel, the channel has no mapped resource
     * name, or the socket has no remote address yet. A name is produced only when both parts are
     * present.
     */
    protected ResourceAndAddress getResourceAndAddress(InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject instanceof SocketChannel) {
            String resource = SocketChannelMap.getResourceName(invocationObject);
            InetSocketAddress address = (InetSocketAddress) ((SocketChannel)invocationData.getInvocationObject()).socket().getRemoteSocketAddress();
            if ((resource != null) && (address != null)) {
                return new ResourceAndAddress(resource, address);
            }
        }

        return null;
    }
}
