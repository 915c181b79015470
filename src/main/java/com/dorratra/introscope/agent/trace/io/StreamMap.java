package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/** maintains a mapping from output streams to createing sockets.
 * 
 *  This mapping is stored in a weakreferencing map, as clients references
 *  the stream objects and not us.
 */  
public final class StreamMap
{
	
	/**
	 * Starts null and is filled lazily on first put or get; an AtomicReference lets racing threads
	 * publish the map without locking.
	 */
	private static AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, WeakReference<Socket>>> sStreamMapCache;
	
	static
	{
		// Left null because the agent may not be up when this class loads.
		sStreamMapCache =  new AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, WeakReference<Socket>>> (null);
	} // end of static initializer
	
	private static final void initStreamMapCache()
	{
		try 
		{
			// Throws AgentNotAvailableException when there is no agent; the map then stays null
			// and every later call retries initialisation.
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory15 factory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();

			// Two threads may both get here at once; each asks the factory for the map named
			// "StreamMapCache" and the last set wins.
			ConcurrentWeakThreadLocalHashMap<Object, WeakReference<Socket>> streamMapCache = factory.getConcurrentWeakHashMap("StreamMapCache");
			sStreamMapCache.set(streamMapCache);
		} 
		catch (AgentNotAvailableException e)
		{
			// It is valid if the frameworks isn't available, we just skip a bunch of stuff here.
		}
	} // end of initStreamMapCache()
	
	
	/** Adds an output stream and it's owning socket to a known map
	 * 
	 * @param stream outputStream
	 * @param socket created socket associated to the stream
	 */
	//==============================================================================================================				
	public static final void put(Object stream, Socket socket)
	//==============================================================================================================				
	{
		// retrieve the concurrent map, initializing it lazily if needed
		ConcurrentWeakThreadLocalHashMap<Object, WeakReference<Socket>> sconn = sStreamMapCache.get();
		
		if (sconn == null)
		{
			// Initialise and read back; if the agent is still unavailable sconn stays null and the
			// mapping is silently dropped.
			initStreamMapCache();
			sconn = sStreamMapCache.get();
		}
		if (sconn != null)
		{
			// Holds the socket only through a WeakReference so this map never keeps a closed
			// socket alive; the stream key is weak as well.
			sconn.putWeak(stream,new WeakReference<Socket>(socket));
		}
	} // end of put(Object, Socket)
	
	/** Retrieves the socket associated with an output stream
	 * 
	 * @param stream outputStream to search for
	 * @return the matching socket
	 */
	//==============================================================================================================				
	private static final Socket get(Object stream)
	//==============================================================================================================				
	{
		// Null is returned when no agent exists, the stream was never mapped, or its socket has
		// been collected.
		Socket result = null;		
		
		// Retrieve the map from the output stream to the socket
		ConcurrentWeakThreadLocalHashMap<Object, WeakReference<Socket>> sconn = sStreamMapCache.get();
		if (sconn == null)
		{
			initStreamMapCache();
			sconn = sStreamMapCache.get();
		}
		if (sconn != null)
		{
			WeakReference<Socket> socketRef = sconn.getWeak(stream);
			
			result = socketRef == null ? null : socketRef.get();
			if (result == null)
			{
				// Entry whose socket was collected (or missing) is removed at once so dead entries
				// do not pile up.
				sconn.removeWeak(stream);
			}
		}
		return result;
	} // end of get(Object)
	
	
	/** Retrieve the address associated to a stream
	 * 
	 * @param obj outputStream to which we search an associated socket and thus an address.
	 */
	
	//==============================================================================================================
	public static final InetSocketAddress getAddress(Object obj)
	//==============================================================================================================
	{
		// A stream with no known socket passes null on to SocketMap; what comes back for null is
		// decided there.
		return SocketMap.getAddress(get(obj));
	} // end of getAddress(Object)
	
	/** Retrieve the Port associated to a stream
	 * 
	 * @param obj outputStream to which we search an associated socket and thus a port.
	 */
	//==============================================================================================================
	public static final int getPort(Object obj)
	//==============================================================================================================
	{
		return SocketMap.getPort(get(obj));
	} // end of getPort(Object)
		
	/** Retrieve the Host associated to a stream
	 * 
	 * @param obj outputStream to which we search an associated socket and thus a host.
	 */
	//==============================================================================================================
	public static final String getHost (Object obj)
	//==============================================================================================================
	{
		return SocketMap.getHost(get(obj));
	} // end of getHost(Object)
	
	
	//==============================================================================================================
	public static final String getResourceName(Object obj)
	//==============================================================================================================
	{
		return SocketMap.getResourceName(get(obj));
	}
	
	
	//==============================================================================================================
	public static final boolean isClientConnection(Object obj)
	//==============================================================================================================
	{
		return SocketMap.isClientConnection(get(obj));
	}
	
	
	//==============================================================================================================
	public static final boolean isRequired(Object obj,IAgent agent)
	//==============================================================================================================
	{
		SocketConfiguration cc = SocketConfiguration.getSocketConfiguration(agent);
   		// With required-checking disabled every stream counts as required, even one with no known
   		// socket.
   		boolean result = true;
   		
   		if (cc.isRequiredEnabled())
   		{
   			 // Only consulted when checking is enabled; an unmapped stream reaches SocketMap as a
   			 // null socket.
   			 result = SocketMap.isRequired(get(obj), agent);
   		}
   		return result;
   		

	}
	
	//==============================================================================================================
	public static final ASocketNameFormatter.ResourceAndAddress getResourceAndAddressName (Object obj)
	//==============================================================================================================
	{
		// Address and resource name come back as one object so the socket is looked up only once.
		return SocketMap.getResourceAndAddressName(get(obj));
	} // end of getResourceAndAddressName(Object)
	
	
}
