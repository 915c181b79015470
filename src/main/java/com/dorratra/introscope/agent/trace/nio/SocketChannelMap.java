/*
 * Keeps a shared, process-wide lookup from socket channels to ChannelInfo, which holds a resource
 * name, an address and a client-connection flag. The mapping tracers write entries through put.
 * The name formatters, backend tracer and counters read them through the getters and through
 * isRequired. The backing map is fetched lazily from the agent's concurrent map factory on first
 * use. If the agent is unavailable at that point, writes are dropped and reads return defaults
 * until a later call succeeds.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

public final class SocketChannelMap {
    
    /**
     * Immutable record of one channel's mapping; a changed mapping is stored as a new instance.
     */
    private static final class ChannelInfo {
        
        private final String resourceName;
        private final InetSocketAddress address;
        private final boolean isClientConnection;
        
        private ChannelInfo(String resourceName, InetSocketAddress address, boolean isClientConnection) {
            this.resourceName = resourceName;
            this.address = address;
            this.isClientConnection = isClientConnection;
        }
        
        private final String getResourceName() {
            return resourceName;
        }
        
        private final InetSocketAddress getAddress() {
            return address;
        }
        
        private final boolean isClientConnection() {
            return isClientConnection;
        }
        
    }
    
    /**
     * Held in an AtomicReference so that threads see the map once any one of them has set it. The
     * value is null until initChannelMapCache succeeds.
     */
    private static AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo>> sChannelMapCache = new AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo>>(null);
    
    /**
     * An AgentNotAvailableException leaves the reference null, so the next put or get retries.
     * Concurrent first calls may each set the reference.
     */
    private static final void initChannelMapCache() {
        try {
            IAgent agent = AgentShim.getAgent();
            IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory();
            ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo> map = mapFactory.getConcurrentWeakHashMap("ChannelMapCache");
            sChannelMapCache.set(map);
        } catch (AgentNotAvailableException e) {
        }
    }

    public static final void put(SocketChannel channel, String resourceName, InetSocketAddress address, boolean isClientConnection) {
        // The entry is skipped unless channel, resource name and address are all non-null, so
        // stored entries always have both a name and an address.
        if (channel != null && resourceName != null && address != null) {
            put(channel, new ChannelInfo(resourceName, address, isClientConnection));
        }
    }

    public static final void put(ServerSocketChannel channel, String resourceName, InetSocketAddress address, boolean isClientConnection) {
        if (channel != null && resourceName != null && address != null) {
            put(channel, new ChannelInfo(resourceName, address, isClientConnection));
        }
    }

    /**
     * Both public put overloads go through here, so SocketChannel and ServerSocketChannel entries
     * share one map.
     */
    private static final void put(Object channel, ChannelInfo channelInfo) {
        ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo> map = sChannelMapCache.get();
        // Lazy initialisation: the map is fetched on first use rather than at class load.
        if (map == null) {
            initChannelMapCache();
            map = sChannelMapCache.get();
        }
        if (map != null) {
            map.putWeak(channel, channelInfo);
        }
    }

    private static final ChannelInfo get(Object channel) {
        ConcurrentWeakThreadLocalHashMap<Object, ChannelInfo> map = sChannelMapCache.get();
        if (map == null) {
            initChannelMapCache();
            map = sChannelMapCache.get();
        }
        if (map != null) {
            return map.getWeak(channel);
        }
        return null;
    }

    /**
     * Returns null when the channel has no entry or the map is unavailable.
     */
    public static final InetSocketAddress getAddress(Object channel) {
        ChannelInfo cInfo = get(channel);
        if (cInfo != null) {
            return cInfo.getAddress();
        }        
        return null;
    }
    
    public static final int getPort(Object channel) {
        InetSocketAddress addr = getAddress(channel);
        if (addr != null) {
            return addr.getPort();
        }
        // -1 marks an unknown channel; otherwise this is the stored port, for example 8080 for an
        // entry recorded with port 8080.
        return -1;
    }
    
    public static final String getHost(Object channel) {
        InetSocketAddress addr = getAddress(channel);
        if (addr != null) {
            return addr.getHostName();
        }
        // Callers get a placeholder text instead of null when no address is known.
        return "Unknown Host";
    }

    public static final String getResourceName(Object channel) {
        ChannelInfo cInfo = get(channel);
        if (cInfo != null) {
            return cInfo.getResourceName();
        }
        return null;
    }
    
    public static final boolean isClientConnection(Object channel) {
        ChannelInfo cInfo = get(channel);
        if (cInfo != null) {
            return cInfo.isClientConnection();
        }
        // An unmapped channel counts as not a client connection.
        return false;
    }
    
    public static final boolean isRequired(Object channelObject, IAgent agent){
        
        ChannelConfiguration cc = ChannelConfiguration.getChannelConfiguration(agent);

        // Channels without a map entry are never required, so tracing depends on a mapping tracer
        // having recorded the channel first.
        ChannelInfo cInfo = get(channelObject);
        if(cInfo != null){
            SocketChannel channel; 
            if(channelObject instanceof SocketChannel){
                channel = (SocketChannel)channelObject;
                // The remote address is read from the live socket here rather than from the stored
                // entry.
                if(cInfo.isClientConnection()){
                    SocketAddress ra = channel.socket().getRemoteSocketAddress();
                    InetSocketAddress remoteAddress;
                    if (ra != null && ra instanceof InetSocketAddress) {
                        remoteAddress = (InetSocketAddress)ra;
                        // 1: remote IP scope, 4: remote port scope
                        return cc.isRequired(ChannelConfiguration.SOCKET_CLIENT_HOSTS, remoteAddress.getAddress()) && cc.isRequired(ChannelConfiguration.SOCKET_CLIENT_PORTS, remoteAddress.getPort());
                    }
                    // A client entry whose socket has no InetSocketAddress remote address is
                    // flagged and rejected.
                    Assertion.wilyAssert("Instrumentation error: socket not connected or remote address is not an InetSocketAddress");
                    return false;
                }
                // 5: local port scope
                return cc.isRequired(ChannelConfiguration.SOCKET_SERVER_PORTS, channel.socket().getLocalPort());
            }
            // Any mapped object that is not a SocketChannel is treated as a ServerSocketChannel;
            // the only other put overload stores that type.
            ServerSocketChannel ssc = (ServerSocketChannel)channelObject;
            return cc.isRequired(ChannelConfiguration.SOCKET_SERVER_PORTS, ssc.socket().getLocalPort());
        }
        return false;
    }
    
}
