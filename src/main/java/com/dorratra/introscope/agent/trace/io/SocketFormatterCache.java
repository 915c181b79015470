/*
 * Caches per-connection metric formatting so that a socket's metric names are built once and then
 * reused. allocateTracerAndCache first looks in a weak per-socket map. On a miss it looks in a
 * second-level map: host name and remote port for client connections, local port for server
 * connections. Only when both miss does it call quickFormat and completeMetricsAndAccumulators,
 * then store the result at both levels. Every hit or new entry is passed to the managed socket
 * input and output stream classes through postFlight. A heartbeat task registered during class
 * initialisation polls the concurrent metrics of every entry in the second-level maps, which are
 * static and shared by all subclasses and threads.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.adt.ConcurrentThreadLocalHashMap;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.net.ManagedSocketInputStreamHighPerformance;
import java.net.ManagedSocketInputStreamHighPerformanceNew;
import java.net.ManagedSocketOutputStreamHighPerformance;
import java.net.ManagedSocketOutputStreamHighPerformanceNew;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caching strategy for socket formatters, which tend to be invoked lots and lots.
 */
public abstract class SocketFormatterCache extends ASocketCounter implements ITracer {

  /**
   * Registered during class initialisation, before the map fields below are assigned. It holds
   * null when no agent is available. The poller reads the map fields only when it runs.
   */
  private static final IRegisteredBehavior kBehavior = initPoller();                                                                             
  
  /**
   * First-level cache, read with getWeak and written with putWeak. It is public so that other
   * classes can find the entry already attached to a socket.
   */
  public static final ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> kSocketMetricCache = getWeakCache("SocketMetricCache");
  /**
   * Client connections: the outer key is the host name from AddressHostNameHelper and the inner
   * key is the remote port. Every socket to the same host and port shares one entry.
   */
  private static final ConcurrentThreadLocalHashMap<String, ConcurrentHashMap<Integer, SocketFormatMetricsCache>> kAddressMetricCache = getCache("AddressMetricCache");
  /**
   * Server connections are keyed by local port alone, so all sockets that report the same local
   * port share one entry.
   */
  private static final ConcurrentThreadLocalHashMap<Integer, SocketFormatMetricsCache> kServerAddressMetricCache = getCache("ServerAddressMetricCache");

  /**
   * Returns the factory's concurrent map for the given policy name, or null when AgentShim throws
   * AgentNotAvailableException.
   */
  private static final <K,V> ConcurrentThreadLocalHashMap<K, V> getCache(String policyName) {
    try {
      IAgent agent = AgentShim.getAgent();
      IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
      return mapFactory.getConcurrentHashMap(policyName);
    } catch (AgentNotAvailableException e) {
      return null;
    }
  }

  /**
   * Same as getCache, but asks the factory for its weak variant.
   */
  private static final <K,V> ConcurrentWeakThreadLocalHashMap<K, V> getWeakCache(String policyName) {
    try {
      IAgent agent = AgentShim.getAgent();
      IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
      return mapFactory.getConcurrentWeakHashMap(policyName);
    } catch (AgentNotAvailableException e) {
      return null;
    }
  }
  
  /**
   * Adds ConcurrentMetricPoller to the agent's common heartbeat and keeps the registration. It
   * returns null when AgentShim reports no agent, either by returning null or by throwing.
   */
  private static final IRegisteredBehavior initPoller() {
    try {
      IAgent agent = AgentShim.getAgent();
      if (agent==null) {
        return null;
      }
      return agent.IAgent_getCommonHeartbeat().addBehavior(new ConcurrentMetricPoller(agent), ConcurrentMetricPoller.kName, true, 7500, false); 
    } catch (AgentNotAvailableException e) {
      return null;
    }
  }

  /// Heartbeat task that polls the concurrent metrics of all cached
  /// client and server connections
  private static final class ConcurrentMetricPoller implements ITimestampedRunnable {
    private final IAgent fAgent;
    
    public static final String kName = "TracedSocketMetricPoller";
    
    public ConcurrentMetricPoller(IAgent agent) {
      fAgent = agent;
    }

    /**
     * Calls pollConcurrentMetrics on every entry of each inner client map, then on every
     * server-port entry. Any Throwable except ThreadDeath is reported through the agent and not
     * passed on to the heartbeat caller.
     */
    public void ITimestampedRunnable_execute(long nowInMillis) {
      try {
        Collection<ConcurrentHashMap<Integer, SocketFormatMetricsCache>> values = kAddressMetricCache.values();
        // A null view means there is nothing to poll. Returning here also skips the server-port
        // pass below.
        if( values == null) {
          return;
        }
        // client connections
        Iterator<ConcurrentHashMap<Integer, SocketFormatMetricsCache>> valuesIterator = values.iterator();
        while (valuesIterator.hasNext()) {
        	Collection<SocketFormatMetricsCache> caches = valuesIterator.next().values();
        	Iterator<SocketFormatMetricsCache> cacheIterator = caches.iterator();
        	while (cacheIterator.hasNext()) {
        		SocketFormatMetricsCache cache = cacheIterator.next();
        		cache.pollConcurrentMetrics();;
        	}        
		}
        
        // server connections
        Collection<SocketFormatMetricsCache> servervalues = kServerAddressMetricCache.values();
        if( servervalues == null) {
          return;
        }
        Iterator<SocketFormatMetricsCache> serverValuesIterator = servervalues.iterator();
        while (serverValuesIterator.hasNext()) {
        	SocketFormatMetricsCache cache = serverValuesIterator.next();
        	cache.pollConcurrentMetrics();;
        }
      } catch (ThreadDeath td) {
        // ThreadDeath is rethrown so that the catch-all below does not swallow a thread stop.
        throw td;
      } catch (Throwable t) {
        try {
          if (fAgent != null) {
            fAgent.IAgent_safeReportError("A problem occurred while reporting concurrent socket metrics", t);
          }
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable t2) {
          // do nothing
        }
      }
    }
  }

  
  /***************************************************************************
   * Constructor
   * 
   * @param agent
   * @param parameters
   * @param probe
   * @param sampleTracedObject
   * 
   **************************************************************************/
  public SocketFormatterCache(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  /***************************************************************************
   * 
   * @param data
   * @return
   * 
   **************************************************************************/
  @Override
  protected final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(InvocationData data) {
    // No accumulator is made per invocation. The high-performance subclass attaches accumulators
    // to the cached SocketFormatMetricsCache instead.
    return null;
  }
  
  /***************************************************************************
   * 
   * @see com.dorratra.introscope.agent.trace.ITracerFactory#getReentrancyLevel()
   * 
   **************************************************************************/
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  /***************************************************************************
   * 
   * @see com.dorratra.introscope.agent.trace.ITracerFactory#isShutoff()
   * 
   **************************************************************************/
  public final boolean ITracerFactory_isShutoff() {
    return false;
  }
  
  /***************************************************************************
   * An unused method from ITracer
   * @param level
   * @param data
   * 
   * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
   * 
   **************************************************************************/
  public final void ITracer_startTrace(int level, InvocationData data) {
    // unused
  }

  /***************************************************************************
   * 
   * @see com.dorratra.introscope.agent.trace.ITracerFactory#releaseTracer(int,
   *      com.dorratra.introscope.agent.trace.ITracer)
   * 
   **************************************************************************/
  public final void ITracerFactory_releaseTracer(int level, ITracer tracer) {
    // We are memoized and never returned to the stack
    // Hence this method is a no-op here
  }
  
  /**
   * Resolves a SocketFormatMetricsCache for the socket, records it and the socket flags on data,
   * and tells the stream classes about it. For example, the first client socket to hostA:8080
   * misses every cache, is formatted, and is stored under "hostA" then 8080. A second socket to
   * hostA:8080 misses the weak map but hits the inner map, so it reuses that same entry and is
   * then memoised in the weak map. Every early return leaves the flags consistent for downstream
   * queries.
   */
  protected final void allocateTracerAndCache(InvocationData data, Object invocationObject, Socket socket) {
    // SocketMap.isRequired is always true in auto mode. Otherwise only sockets recorded in
    // SocketMap that pass the configured host and port lists qualify.
    if( SocketMap.isRequired(socket, getAgent()) == true) {
      // Set true so downstream invocation data query method 
      // correctly reflect as such
      data.setSocketRequired(true);
      
      // look up the cached metrics for this socket
      SocketFormatMetricsCache partialFormattedName = kSocketMetricCache.getWeak(socket);
      
      // Fast path: this exact socket was resolved before, so no address lookup or formatting is
      // needed.
      if (partialFormattedName != null ) {
        data.setPartialSocketFormattedName(partialFormattedName);
        data.setHasSocketResource(partialFormattedName.getResourceName() != null);
        // The component tracer's mode picks the older or the newer pair of stream classes. All
        // three caching paths repeat this same choice.
        if( getAgent().IAgent_getComponentTracer().isAgentOldMode()) {
          ManagedSocketInputStreamHighPerformance.postFlight(socket, partialFormattedName);
          ManagedSocketOutputStreamHighPerformance.postFlight(socket, partialFormattedName);
        } else {
          ManagedSocketInputStreamHighPerformanceNew.postFlight(socket, partialFormattedName);
          ManagedSocketOutputStreamHighPerformanceNew.postFlight(socket, partialFormattedName);
        }
        
        return;   // nothing else to do
      }

      // Get Resource Name and Address Info for cache
      String cachedAddressName = null;
      // The remote port of a client connection, the local port of a server connection.
      int portNumber = 0;
      // Stays null for server connections and for client hosts not cached yet. The null check
      // further down decides whether a new inner map must be created.
      ConcurrentHashMap<Integer, SocketFormatMetricsCache> innerCacheMap = null;

      // client or server connection
      boolean clientConnection = SocketMap.isClientConnection(socket);
      // SocketMap.isClientConnection returns false for sockets with no recorded info, so such
      // sockets take the server branch and are keyed by local port.
      if( clientConnection) {
        // Get Address
        InetSocketAddress isa = (InetSocketAddress)socket.getRemoteSocketAddress();
        
        // Socket.getRemoteSocketAddress returns null for an unconnected socket. Both flags are
        // cleared and nothing is cached.
        if( isa == null) {
          // Must not format to avoid bogus create metric
          data.setSocketRequired(false);
          data.setHasSocketResource(false);
          return;
        }
        
        // Two sockets to the same host on different ports share the outer entry but get separate
        // inner entries.
        cachedAddressName = AddressHostNameHelper.getHostName(isa);
        portNumber = isa.getPort();
        
        // inner map cache
        innerCacheMap = kAddressMetricCache.get(cachedAddressName);
        // With no inner map for this host the partial name stays null, so the code formats
        // afresh.
        if( innerCacheMap != null) {
          // get value from inner map
          partialFormattedName = innerCacheMap.get(portNumber);
        }
      } else {
        portNumber = socket.getLocalPort();  
        // get value from server cache
        partialFormattedName = kServerAddressMetricCache.get(portNumber);
      }

    
      // Second-level hit: the shared entry is also put in the weak map, so the next call on this
      // socket takes the fast path.
      if ( partialFormattedName != null) {
        data.setPartialSocketFormattedName(partialFormattedName);
        data.setHasSocketResource(partialFormattedName.getResourceName() != null);
        kSocketMetricCache.putWeak(socket, partialFormattedName);
        if( getAgent().IAgent_getComponentTracer().isAgentOldMode()) {
          ManagedSocketInputStreamHighPerformance.postFlight(socket, partialFormattedName);
          ManagedSocketOutputStreamHighPerformance.postFlight(socket, partialFormattedName);
        } else {
          ManagedSocketInputStreamHighPerformanceNew.postFlight(socket, partialFormattedName);
          ManagedSocketOutputStreamHighPerformanceNew.postFlight(socket, partialFormattedName);
        }
        return;   // nothing else to do
      }
      
      // Format Create Metric based elsewhere
      String formattedName = quickFormat(data, getMetricPosition());
      // quickFormat receives the subclass's metric position (0 in the allocate-time subclass, 1 in
      // the finish-time one). The formatted entry is read back from data below. A null name clears
      // both flags and caches nothing.
      if (formattedName == null) {
        // Must not format to avoid reporting relative string
        data.setSocketRequired(false);
        data.setHasSocketResource(false);
        return;
      }
      
      // Null when the socket was never recorded in SocketMap. The result sets the resource flag
      // and is stored on the new entry.
      String resourceName = SocketMap.getResourceName(socket);
      data.setHasSocketResource(resourceName != null);
      partialFormattedName = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
      // If formatting left no entry on data, nothing is cached, the streams are not told, and
      // completeMetricsAndAccumulators is not called.
      if (partialFormattedName != null) {
        partialFormattedName.setResourceName(resourceName);  
        partialFormattedName.setClientConnection(clientConnection);
        // cache metric
        kSocketMetricCache.putWeak(socket, partialFormattedName);
        
        // client connections are cached by host name and port,
        // server connections by local port
        if( clientConnection == true ) {
          // Two threads can each build an inner map for the same new host. putIfAbsent keeps the
          // first map, and the losing thread writes its port entry into the winner's map so the
          // entry is not lost.
          if( innerCacheMap == null) {
            innerCacheMap = new ConcurrentHashMap<Integer, SocketFormatMetricsCache>();
            // Store formatted string in Inner Hash Table
            innerCacheMap.put(portNumber, partialFormattedName);
            // outer map cached Value
            ConcurrentHashMap<Integer, SocketFormatMetricsCache> cacheInMap = kAddressMetricCache.putIfAbsent(cachedAddressName, innerCacheMap); 
            // A non-null result means another thread installed the inner map first.
            if( cacheInMap != null) {
              cacheInMap.put(portNumber, partialFormattedName);
            }
          } else {
            // Store formatted string in Inner Hash Table
            innerCacheMap.put(portNumber, partialFormattedName);
          }
        } else {
          // Server connection cache
          kServerAddressMetricCache.put(portNumber, partialFormattedName);
        }

        
        // Inform Socket Stream Tracers cached value
        if( getAgent().IAgent_getComponentTracer().isAgentOldMode()) {
          ManagedSocketInputStreamHighPerformance.postFlight(socket, partialFormattedName);
          ManagedSocketOutputStreamHighPerformance.postFlight(socket, partialFormattedName);
        } else {
          ManagedSocketInputStreamHighPerformanceNew.postFlight(socket, partialFormattedName);
          ManagedSocketOutputStreamHighPerformanceNew.postFlight(socket, partialFormattedName);
        }
        // Runs last, after the entry is in every cache and the streams have been told. The
        // high-performance subclass fills in metric names and accumulators here.
        completeMetricsAndAccumulators(partialFormattedName);
      }
    } else {
      // Must not format to avoid reporting relative string
      data.setSocketRequired(false);
    }
  }
  
  /**
   * Hook with an empty default. It is called once per newly formatted entry.
   */
  protected void completeMetricsAndAccumulators(SocketFormatMetricsCache partialFormattedName) {
  }
}
