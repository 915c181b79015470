/*
 * Keeps, for each DatagramChannel, a small map from a peer ("mapped") socket address to the
 * resource name, address and client/server flag recorded for it, and answers lookups and "is this
 * traffic required" questions from that map. Mapping tracers call put, and counters, rate tracers
 * and name formatters call the getters and isRequired with the same channel and mapped address.
 * The outer store is obtained lazily from the agent's concurrent map factory on the first put or
 * get and kept in an AtomicReference. If the agent is unavailable the store stays null, so puts
 * are dropped and lookups fall back to null, -1, "Unknown Host" or false.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class DatagramChannelMap
{
	/**
	 * Null until initDatagramChannelMapCache succeeds, so every access re-checks it and retries
	 * the initialisation while it stays null.
	 */
	private static AtomicReference<ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>>> sDatagramChannelMapCache = new AtomicReference<ConcurrentWeakThreadLocalHashMap<DatagramChannel,Map<InetSocketAddress,ChannelInfo>>>(null); 
	
	/**
	 * Asks the agent's map factory for the store named "DatagramChannelMapCache"; an
	 * AgentNotAvailableException is swallowed and leaves the reference null for the next caller to
	 * retry.
	 */
	private static final void initDatagramChannelMapCache()
	{
		try 
		{
			IAgent agent = AgentShim.getAgent();
			// The cast expects the factory to be an IConcurrentMapFactory15; any other type throws
			// ClassCastException, which this catch does not handle.
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
			ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>> map = mapFactory.getConcurrentWeakHashMap("DatagramChannelMapCache");
			sDatagramChannelMapCache.set(map);
		} 
		catch (AgentNotAvailableException e) 
		{
		}
	}
	
	public static final void put(DatagramChannel channel, InetSocketAddress mappedAddress, String resourceName, InetSocketAddress address, boolean isClientConnection)
	{
		// A null in any argument makes the whole call a no-op, so no entry ever has a null key or
		// null fields.
		if(channel != null && mappedAddress != null && resourceName != null && address != null)
		{
			Map<InetSocketAddress, ChannelInfo> cMap = get(channel);
			// The first put for a channel creates its inner map and stores it; later puts add to
			// that same instance returned by get, so the outer store is written only once per
			// channel. If the store is unavailable the new map is not kept.
			if(cMap == null)
			{
				cMap = new HashMap<InetSocketAddress, ChannelInfo>();
				put(channel, cMap);
			}
			
			ChannelInfo cInfo = cMap.get(mappedAddress);
			// The first entry for a mapped address wins: a later put with the same channel and
			// address, even with a different client flag, leaves the existing ChannelInfo
			// unchanged.
			if(cInfo == null)
			{
				cMap.put(mappedAddress, new ChannelInfo(resourceName, address, isClientConnection));
			}			
			
		}
	}
	
	private static final void put(DatagramChannel channel, Map<InetSocketAddress, ChannelInfo> cMap)
	{
		ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>> map = sDatagramChannelMapCache.get();
		// Lazy initialisation, the same as in get, so whichever of put or get runs first creates
		// the store.
		if(map == null)
		{
			initDatagramChannelMapCache();
			map = sDatagramChannelMapCache.get();
		}
		if(map != null)
		{
			map.putWeak(channel, cMap);
		}
	}
	
	private static final Map<InetSocketAddress, ChannelInfo> get(DatagramChannel channel)
	{
		ConcurrentWeakThreadLocalHashMap<DatagramChannel, Map<InetSocketAddress, ChannelInfo>> map = sDatagramChannelMapCache.get();
		if(map == null)
		{
			initDatagramChannelMapCache();
			map = sDatagramChannelMapCache.get();
		}
		if(map != null)
		{
			return map.getWeak(channel);
		}
		return null;
	}
	
	public static final InetSocketAddress getAddress(DatagramChannel channel, InetSocketAddress mappedAddress)
	{
		ChannelInfo cInfo = getChannelInfo(channel, mappedAddress);
		if(cInfo != null)
		{
			return cInfo.getAddress();
		}
		return null;
	}
	
	public static final int getPort(DatagramChannel channel, InetSocketAddress mappedAddress)
	{
		InetSocketAddress addr = getAddress(channel, mappedAddress);
		if(addr != null){
			return addr.getPort();
		}
		// -1 signals that no entry exists for this channel and address.
		return -1;
	}
	
	public static final String getHost(DatagramChannel channel, InetSocketAddress mappedAddress)
	{
		InetSocketAddress addr = getAddress(channel, mappedAddress);
		if(addr != null){
			return addr.getHostName();
		}
		// InetSocketAddress.getHostName may perform a reverse name lookup when the address was
		// created from an IP.
		return "Unknown Host";
	}
	
	public static final String getResourceName(DatagramChannel channel, InetSocketAddress mappedAddress)
	{
		ChannelInfo cInfo = getChannelInfo(channel, mappedAddress);
		if(cInfo != null)
		{
			return cInfo.getResourceName();
		}
		return null;
	}
	
	public static final boolean isClientConnection(DatagramChannel channel, InetSocketAddress mappedAddress)
	{
		ChannelInfo cInfo = getChannelInfo(channel, mappedAddress);
		if(cInfo != null)
		{
			return cInfo.isClientConection();
		}
		return false;
	}
	
	/**
	 * Client entries must pass both the host and the port filters. Everything else, including a
	 * channel with no entry for this address (isClientConnection then returns false), is judged by
	 * the server port filter on the channel's local port.
	 */
	public static final boolean isRequired(DatagramChannel channel, InetSocketAddress mappedAddress, IAgent agent)
	{
		boolean result = isClientConnection(channel, mappedAddress);
		if(result)
		{
			result = result && isClientRequired(channel, mappedAddress, agent);
		}
		else
		{
			result = isServerRequired(channel, mappedAddress, agent);
		}
		
		return result;
	}
	
	/**
	 * Both filters must accept: for example a host that is accepted with a port that is rejected
	 * gives false. mappedAddress must be non-null here, otherwise the getAddress call throws.
	 */
	public static final boolean isClientRequired(DatagramChannel channel, InetSocketAddress mappedAddress, IAgent agent)
	{
		ChannelConfiguration cc = ChannelConfiguration.getChannelConfiguration(agent);
		boolean result = cc.isRequired(ChannelConfiguration.DATAGRAM_CLIENT_HOSTS, mappedAddress.getAddress());
		result = result && cc.isRequired(ChannelConfiguration.DATAGRAM_CLIENT_PORTS, mappedAddress.getPort());		
		return result;
	}
	
	public static final boolean isServerRequired(DatagramChannel channel, InetSocketAddress mappedAddress, IAgent agent)
	{
		ChannelConfiguration cc = ChannelConfiguration.getChannelConfiguration(agent);
		// Uses the channel's own local port; the mapped address plays no part in the server-side
		// decision.
		return cc.isRequired(ChannelConfiguration.DATAGRAM_SERVER_PORTS, channel.socket().getLocalPort());		
	}
	
	/**
	 * Returns null when the store, the channel's inner map, or the address entry is missing.
	 */
	private static final ChannelInfo getChannelInfo(DatagramChannel channel, InetSocketAddress mappedAddress)
	{
		Map<InetSocketAddress, ChannelInfo> cMap = get(channel);
		ChannelInfo cInfo = null;
		if(cMap != null)
		{
			cInfo = cMap.get(mappedAddress);
		}
		return cInfo;
	}
	
	/**
	 * Immutable record of what a mapping tracer stored for one peer address; its fields are set
	 * once in the constructor.
	 */
	private static final class ChannelInfo
	{
		private final String resourceName;
		private final InetSocketAddress address;
		private final boolean isClientConnection;
		
		private ChannelInfo(String resourceName, InetSocketAddress address, boolean isClientConnection)
		{
			this.resourceName = resourceName;
			this.address = address;
			this.isClientConnection = isClientConnection;
		}
		
		private final String getResourceName()
		{
			return resourceName;
		}
		
		private final InetSocketAddress getAddress()
		{
			return address;
		}
		
		private final boolean isClientConection()
		{
			return isClientConnection;
		}
	}
}
