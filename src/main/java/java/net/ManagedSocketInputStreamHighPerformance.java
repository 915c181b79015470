/*
 * Socket input stream that, once it has a metrics cache for its socket, wraps every read with
 * concurrent-reader counting and bandwidth counting. For client connections it also adds
 * blame-stack annotation and app-map bookkeeping. The constructor looks up the cache by socket.
 * When none exists yet, it queues a weak reference to itself in a weak identity map keyed by
 * socket, and postFlight later hands the cache to each stream queued for that socket and dequeues
 * it. The static blocks run in order: the helper is initialized first so that its agent can supply
 * the map and the queue size. Without the map, a stream created before its cache keeps reading
 * without instrumentation.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper;
import com.dorratra.introscope.agent.trace.io.SocketBackendTracer;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.SocketFormatterCache;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.QueueWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;



@SuppressWarnings("unused")
public final class ManagedSocketInputStreamHighPerformance
    extends SocketInputStream {

    /**
     * Maps a socket to a QueueWrapper of weak stream references. It is null when the agent or its
     * map factory was unavailable, which turns off the later hand-off of the cache.
     */
    private static IWeakIdentityMap kMap;

    private static final int kDefaultMaxSize = 256;

    /**
     * Capacity of each new per-socket queue, taken from the agent property and otherwise 256.
     */
    private static final int kMaxQueueSize;

    private static final String kAnnotateTitle = "Socket Read";    
    
    
    /**
     * Weak so this stream does not keep its socket reachable; getWilySocket returns null once the
     * socket has been collected.
     */
    private final WeakReference<Socket> fWilySocket;
    
    /**
     * Volatile because postFlight may set it on another thread. It is assigned only while null, so
     * once set it stays the same for this stream.
     */
    private volatile SocketFormatMetricsCache fCache;

    
    static {
        // Failures are reported and swallowed so class loading still succeeds; the next block may
        // then find no agent.
        try {
            ManagedSocketMapHelper.initializeIfNeccessary();
        } catch (Throwable t) {
            AgentShim.handleError(
                "Exception in initializing ManagedSocketMapHelper",
                t);
        }
    }

    static {
        
        IWeakIdentityMap LRUHighConcurrencyMap = null;
        // These defaults are kept if the agent is absent or any call below throws.
        int valueForMaxQueue = kDefaultMaxSize;
                     
           
        try {
            
            IAgent agent = ManagedSocketMapHelper.getAgent();
            
            if (agent != null) {
                
                IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
                
                if (factory != null) {
                    LRUHighConcurrencyMap = factory.getConcurrentCappedWeakIdentityMap("managedSocketInput"); 
                }

                // A missing property also falls back to 256.
                valueForMaxQueue = agent.IAgent_getIndexedProperties().getIntProperty("concurrentMapPolicy.managedSocketInput.maxqueuesize",kDefaultMaxSize);
            }   
            
        } catch (Throwable t) {
           AgentShim.handleError("Exception in initializing ManagedSocketInputStreamHighPerformanceNew",t);
        }
        
        // kMap is assigned exactly once, here. In the null case a new Exception supplies a stack
        // trace for the debug report.
        if (LRUHighConcurrencyMap != null) {
            kMap =  LRUHighConcurrencyMap;
        } else {
            AgentShim.handleDebug("Exception in initializing ManagedSocketInputStreamHighPerformanceNew. No map for handling matching of stream with sockets.",new Exception());
            kMap = null;
        }
        
        kMaxQueueSize = valueForMaxQueue;

    }

    
    public static ThreadLocal<Collection<ManagedSocketInputStreamHighPerformance>> kThreadLocalNonInitializedStreams;

    static {

        // Each thread gets its own list, starting with room for one stream.
        kThreadLocalNonInitializedStreams = new ThreadLocal<Collection<ManagedSocketInputStreamHighPerformance>>() {
           
            protected Collection<ManagedSocketInputStreamHighPerformance> initialValue() {
                              
                return new ArrayList<ManagedSocketInputStreamHighPerformance>(1); 
                 
            }
        };
                
    }

	
	/**
	 * Example: two streams built on socket S before its cache existed wait in S's queue.
	 * postFlight(S, c) sets c on both and removes them. Entries whose stream was collected, or
	 * that already have a cache, stay in place. A missing map or queue means nothing is waiting,
	 * so the method returns.
	 */
	public static void postFlight(Socket socket, SocketFormatMetricsCache cache) {
        
        if (kMap == null) {
            return;
        }
        
        QueueWrapper list = (QueueWrapper) kMap.getWeak(socket);
        
        if (list == null) {
            return;
        } 
        
        Iterator<WeakReference<ManagedSocketInputStreamHighPerformance>> i = list.iterator();
        
        while (i.hasNext()) {
            WeakReference<ManagedSocketInputStreamHighPerformance> wr = i.next();
            ManagedSocketInputStreamHighPerformance element = wr.get();
            if (element != null) {
                Socket s = element.getWilySocket();
                if (s != null) {
                    // Compares by identity, matching the identity map's keys.
                    if (s == socket) {
                        if (element.fCache == null) {
                            element.fCache = cache;
                            list.removeCurrentInIterator(i);
                        }
                    }
                }
            }
        }
            
    }  
    
    ManagedSocketInputStreamHighPerformance(PlainSocketImpl impl) throws IOException {
        super(impl);
                
        fWilySocket = new WeakReference<Socket>(impl.socket);  
        
        final ConcurrentWeakThreadLocalHashMap<Socket, SocketFormatMetricsCache> map =
            SocketFormatterCache.kSocketMetricCache;
        
        // A cache already present for the socket means this stream is instrumented from the start
        // and nothing is queued.
        fCache = map.getWeak(impl.socket);
          
        if (fCache == null && kMap != null) {
    
           
                QueueWrapper listInMap = (QueueWrapper) kMap.getWeak(impl.socket);

                if (listInMap == null) {
                    listInMap = new QueueWrapper(kMaxQueueSize);
                }
                
                listInMap.offer(new WeakReference<ManagedSocketInputStreamHighPerformance>(this));

                // When the key is present, the reference is offered to the queue stored in the
                // map; otherwise the queue built above is stored.
                if (kMap.containsWeakKey(impl.socket)) {
                    
                    QueueWrapper existingList;
                        
                    existingList = (QueueWrapper) kMap.getWeak(impl.socket);
                    
                    existingList.offer(new WeakReference<ManagedSocketInputStreamHighPerformance>(this));
                    
                } else {
                    kMap.putWeak(impl.socket, listInMap);
                }
        
        }

    }
    
    
    public final Socket getWilySocket() {
        
            return fWilySocket.get();

    }

    public int read() throws IOException {
        // With no cache yet, reads pass straight through without instrumentation.
        if (fCache == null) {  
            return super.read();
        }
        int addedToAppMap = 0;
        boolean addedToConcurrentReaders = false;
        // A setup failure is reported and the read still happens. addedToConcurrentReaders records
        // whether the counter was raised, so the finally block lowers it only in that case.
        try {
            fCache.addToConcurrentReaders();
            addedToConcurrentReaders = true;
            
            if (fCache.isClientConnection()) {
                annotateBlameStack();
                addedToAppMap = addToAppMap();
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown everywhere here so a thread stop is never swallowed by the
            // catch-all handlers.
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception in preparing read() from High Performance socket input stream", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {}
        }

        int byteRead;
        
        try {
            // Bandwidth is counted only after super.read returns. An IOException skips the count
            // but still runs the cleanup.
            byteRead = super.read();
            
            try {
                fCache.addToInputBandwidth(1);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {}
        } catch (ThreadDeath td) {
            throw td;
        } finally {
            // Each cleanup step has its own guard, so a failure while removing from the app map
            // still lets the reader count be lowered.
            try {
                removeFromAppMap(addedToAppMap);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception in read() from High Performance socket input stream", t);
                } catch (ThreadDeath td2) {
                    throw td2;
                } catch (Throwable t2) {}
            }
            try {
                if (addedToConcurrentReaders) {
                    fCache.removeFromConcurrentReaders();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception in read() from High Performance socket input stream", t);
                } catch (ThreadDeath td2) {
                    throw td2;
                } catch (Throwable t2) {}
            }
        }
        return byteRead;
    }
    
    
    public int read(byte b[], int off, int length) throws IOException {
        if (fCache == null) {
            return super.read(b,off,length);
        }
        int addedToAppMap = 0;
        boolean addedToConcurrentReaders = false;
        try {
            fCache.addToConcurrentReaders();
            addedToConcurrentReaders = true;
            
            if (fCache.isClientConnection()) {
                annotateBlameStack();
                addedToAppMap = addToAppMap();
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleError("Exception in preparing read(byte[],int,int) from High Performance socket input stream", t);
            } catch (ThreadDeath td2) {
                throw td2;
            } catch (Throwable t2) {}
        }
        int numberOfBytesRead;
        try {
            // Adds the count returned by super.read to the bandwidth, for example 512 for a read
            // that fills 512 bytes.
            numberOfBytesRead = super.read(b,off,length);

            try {
                fCache.addToInputBandwidth(numberOfBytesRead);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {}
        } catch (ThreadDeath td) {
            throw td;
        } finally {
            // Same two-step cleanup as read(), undoing the setup in reverse order.
            try {
                removeFromAppMap(addedToAppMap);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception in completing read(byte[],int,int) from High Performance socket input stream", t);
                } catch (ThreadDeath td2) {
                    throw td2;
                } catch (Throwable t2) {}
            }
            try {
                if (addedToConcurrentReaders) {
                    fCache.removeFromConcurrentReaders();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    AgentShim.handleError("Exception in completing read(byte[],int,int) from High Performance socket input stream", t);
                } catch (ThreadDeath td2) {
                    throw td2;
                } catch (Throwable t2) {}
            }
        }
        return numberOfBytesRead;
    }



    private final void annotateBlameStack() {
        
        // Uses getFormattedMetrics(9) as the blame-stack name, with the title Socket Read and the
        // cache passed to the tracer.
        String formattedMetricName = fCache.getFormattedMetrics(9);    
        SocketBackendTracer.annotateBlameStack(formattedMetricName, kAnnotateTitle, fCache);
    
    }

    
    /**
     * Checks the client flag again and rebuilds the component name, passing on the token from
     * addToAppMap. It also runs when setup added nothing, in which case the token is 0.
     */
    private final void removeFromAppMap(final int addedComponentInfo) {
        
        if (fCache.isClientConnection()) {
            
            final String component = fCache.getFormattedMetrics(10);	
            if (component != null) {
               ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo,component);
            }

        }
        
    }

    /**
     * Returns 0 when no component name is available, and otherwise the helper's result, which the
     * finally blocks pass back to removeFromAppMap.
     */
    private final int addToAppMap() {

        int result = 0;
        
        final String component = fCache.getFormattedMetrics(10);
        if (component != null) {
            result = ManagedSocketMapHelper.addToAppMapIfEnabled(component);
        }
        
        return result;
        
    }

}
