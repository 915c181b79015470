/*
 * Wraps socket writes so that, once a per-socket metrics cache is known, each write records itself
 * as a concurrent writer, counts the bytes written, and on client connections annotates the
 * current trace stack element with a formatted metric name. The constructor looks up the cache for
 * its socket. If the cache is not there yet, the stream registers a weak reference to itself in a
 * shared identity map keyed by socket, and postFlight later hands the cache to the waiting
 * streams. Until a stream has a cache, every write passes straight to the superclass. The static
 * block must finish first, since it fixes the shared map and the per-socket queue capacity.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.io.SocketFormatMetricsCache;
import com.dorratra.introscope.agent.trace.io.SocketFormatterCache;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.adt.QueueWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/** Handles tracing of socket writes when possible.
 * 
 */

public final class ManagedSocketOutputStreamHighPerformanceNew extends SocketOutputStream
{
    /**
     * Maps each socket, held weakly and compared by identity, to a QueueWrapper of weak references
     * to streams still waiting for a cache; it is null when the agent or its map factory is
     * unavailable, which disables registration in the constructor and makes postFlight do nothing.
     */
    private static IWeakIdentityMap kMap;
    private static final int kDefaultMaxSize = 256;
    /**
     * Capacity of each per-socket queue, read from the agent property with a fallback of 256 when
     * the property is absent or no agent is available.
     */
    private static final int kMaxQueueSize;
    private static final String kAnnotateTitle = "Socket Write";


    /**
     * Each stage catches and reports its own failure, so a failed helper initialization still lets
     * the map and queue size be read, and any failure leaves the defaults in place.
     */
    static
    {
        try
        {
            ManagedSocketMapHelper.initializeIfNeccessary();
        }
        catch (Throwable ex)
        {
            AgentShim.handleError("Exception in initializing ManagedSocketMapHelper", ex);
        }
        IWeakIdentityMap LRUHighConcurrencyMap = null;
        int valueForMaxQueue = kDefaultMaxSize;
        try
        {
            IAgent agent = ManagedSocketMapHelper.getAgent();
            if (agent != null)
            {
                IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
                if (factory != null)
                {
                    LRUHighConcurrencyMap = factory.getConcurrentCappedWeakIdentityMap("managedSocketOutput");
                }
                valueForMaxQueue = agent.IAgent_getIndexedProperties().getIntProperty("concurrentMapPolicy.managedSocketOutput.maxqueuesize", kDefaultMaxSize);
            }
        }
        catch (Throwable ex)
        {
            AgentShim.handleError("Exception in initializing ManagedSocketOutputStreamHighPerformanceNew", ex);
        }
        if (LRUHighConcurrencyMap != null)
        {
            kMap = LRUHighConcurrencyMap;
        }
        else
        {
            // Logged only at debug level; the new Exception is there only to carry a stack trace.
            AgentShim.handleDebug("Exception in initializing ManagedSocketOutputStreamHighPerformanceNew. No map for handling matching of stream with sockets.", new Exception());
            kMap = null;
        }
        kMaxQueueSize = valueForMaxQueue;
    }


    /**
     * Gives the cache to every queued stream that is still alive, still bound to this same socket
     * object and has no cache yet, and removes it from the queue; cleared references and streams
     * that already have a cache are skipped and left in the queue.
     */
    public static void postFlight(Socket socket, SocketFormatMetricsCache cache)
    {
        if (kMap != null)
        {
            QueueWrapper list = (QueueWrapper) kMap.getWeak(socket);
            if (list != null)
            {
                for (Iterator i = list.iterator(); i.hasNext();)
                {
                    WeakReference wr = (WeakReference) i.next();
                    ManagedSocketOutputStreamHighPerformanceNew element = (ManagedSocketOutputStreamHighPerformanceNew) wr.get();
                    if (element != null)
                    {
                        Socket s = element.getWilySocket();
                        // The element's socket may already have been collected, so the null check
                        // comes before the identity comparison that matches the map's identity
                        // keys.
                        if (s != null && s == socket)
                        {
                            // The first cache assigned wins; a later postFlight never replaces it.
                            if (element.fCache == null)
                            {
                                element.fCache = cache;
                                list.removeCurrentInIterator(i);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Held weakly so that the stream does not keep its socket reachable.
     */
    private final WeakReference fWilySocket;
    /**
     * Volatile because postFlight may set it from another thread while the write methods read it
     * without locking.
     */
    private volatile SocketFormatMetricsCache fCache;
    /**
     * Stack element captured at construction; annotateBlameStack replaces it once it is no longer
     * on top.
     */
    private final AtomicReference fCurrentData = new AtomicReference();
    /**
     * True once the cursor of the current element has been handled; it is reset whenever the
     * element is replaced.
     */
    private boolean fIsCursorProcessed;


    ManagedSocketOutputStreamHighPerformanceNew(PlainSocketImpl impl) throws IOException
    {
        super(impl);
        fWilySocket = new WeakReference(impl.socket);
        ConcurrentWeakThreadLocalHashMap map = SocketFormatterCache.kSocketMetricCache;
        // Cache already created for this socket, if any; a non-null result skips registration
        // entirely.
        fCache = (SocketFormatMetricsCache) map.getWeak(impl.socket);
        if (fCache == null && kMap != null)
        {   //The socket has not been seen before, and is not tagged yet
            //Store this stream in a map so that postFlight can set its cache later
            QueueWrapper listInMap = (QueueWrapper) kMap.getWeak(impl.socket);
            if (listInMap == null)
            {    //first element, so create the list
                listInMap = new QueueWrapper(kMaxQueueSize);
            }
            // The stream is offered before the map is checked, so a list taken from the map
            // already contains it.
            listInMap.offer(new WeakReference(this));
            // Another thread may have stored a list after the lookup above; the stream is then
            // also offered to that stored list so postFlight can still reach it, and the identity
            // check avoids adding it twice to the same list.
            if (kMap.containsWeakKey(impl.socket))
            {
                QueueWrapper existingList = (QueueWrapper) kMap.getWeak(impl.socket);
                if (existingList != listInMap)
                {
                    existingList.offer(new WeakReference(this));
                }
            }
            else
            {
                kMap.putWeak(impl.socket, listInMap);
            }
        }
        // Captures the current top of the virtual stack for later blame annotation.
        fCurrentData.set(VirtualStack.peek());
    }


    /**
     * Instrumentation failures before and after the write are reported and swallowed so the socket
     * write itself still happens, while ThreadDeath is always rethrown and an IOException from the
     * real write propagates unchanged.
     */
    @Override
    public final void write(int b) throws IOException
    {
        if (fCache == null)
        {
            super.write(b);
            return;
        }
        boolean addedConcurrentWriter = false;
        try
        {
            fCache.addToConcurrentWriters();
            // Set only after the increment succeeds, so the finally block never decrements a count
            // it did not raise.
            addedConcurrentWriter = true;
            if (fCache.isClientConnection())
            {
                annotateBlameStack();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception preparing write(int) in High Performance Output Stream ", t);

            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable ignore)
            {
            }
        }
        try
        {
            super.write(b);
            try
            {
                // Counted only after the real write returns, so a failed write adds no bandwidth.
                fCache.addToOutputBandwidth(1);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable ignore)
            {
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        finally
        {
            try
            {
                if (addedConcurrentWriter)
                {
                    fCache.removeFromConcurrentWriters();
                }
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception ending write(int) in High Performance Output Stream ", t);

                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable ignore)
                {
                }
            }
        }
    }


    /**
     * Same sequence as write(int), but it adds b.length bytes when b is non-null.
     */
    @Override
    public final void write(byte b[]) throws IOException
    {
        if (fCache == null)
        {
            super.write(b);
            return;
        }
        boolean addedConcurrentWriter = false;
        try
        {
            fCache.addToConcurrentWriters();
            addedConcurrentWriter = true;
            if (fCache.isClientConnection())
            {
                annotateBlameStack();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception preparing write(byte[]) in High Performance Output Stream ", t);

            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable ignore)
            {
            }
        }
        try
        {
            super.write(b);
            if (b != null)
            {
                try
                {
                    fCache.addToOutputBandwidth(b.length);
                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable ignore)
                {
                }
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        finally
        {
            try
            {
                if (addedConcurrentWriter)
                {
                    fCache.removeFromConcurrentWriters();
                }
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    // The message names write(int) although this is the array write.
                    AgentShim.handleError("Exception ending write(int) in High Performance Output Stream ", t);

                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable ignore)
                {
                }
            }
        }
    }


    /**
     * Same sequence as write(int), but it counts len as requested; for example, write(buf, 10,
     * 100) adds 100 once the superclass returns.
     */
    @Override
    public final void write(byte b[], int off, int len) throws IOException
    {
        if (fCache == null)
        {
            super.write(b, off, len);
            return;
        }
        boolean addedConcurrentWriter = false;
        try
        {
            fCache.addToConcurrentWriters();
            addedConcurrentWriter = true;
            if (fCache.isClientConnection())
            {
                annotateBlameStack();
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception preparing write(byte[],int,int) in High Performance Output Stream ", t);

            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable ignore)
            {
            }
        }
        try
        {
            super.write(b, off, len);
            try
            {
                fCache.addToOutputBandwidth(len);
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable ignore)
            {
            }
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        finally
        {
            try
            {
                if (addedConcurrentWriter)
                {
                    fCache.removeFromConcurrentWriters();
                }
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception ending write(int) in High Performance Output Stream ", t);

                }
                catch (ThreadDeath td)
                {
                    throw td;
                }
                catch (Throwable ignore)
                {
                }
            }
        }
    }


    /**
     * Returns null once the socket has been garbage collected.
     */
    public final Socket getWilySocket()
    {
        return ((Socket) fWilySocket.get());
    }

    /**
     * Annotates at most once per captured stack element. If the element is no longer on top, the
     * method re-peeks the virtual stack, stores the new element, clears the processed flag and
     * recurses. After the recursion returns, the outer call sees the flag already set, or a null
     * element, and does not annotate again.
     */
    private final void annotateBlameStack()
    {
        IStackElement currentData = (IStackElement) fCurrentData.get();
        if (currentData == null)
        {   //no stack element was available when the stream was constructed
            return;
        }
        if (currentData != null && currentData.isNotTop())
        {
            currentData = VirtualStack.peek();
            fCurrentData.set(currentData);
            fIsCursorProcessed = false;
            // If peek returned null, the recursive call returns early and the null check below
            // also stops the outer call.
            annotateBlameStack();
        }
        if (!fIsCursorProcessed && currentData!=null)
        {
            ITransactionElement currentCursor = currentData.getCursor();
            if (currentCursor != null)
            {
                // Looked up on every call rather than cached, so annotation uses whichever default
                // annotator is currently registered.
                IBlameStackAnnotator defaultBackendBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
                // InvocationData elements use their own overload; any other element uses the
                // general one with the same metric name.
                if (defaultBackendBlameStackAnnotator != null && currentData instanceof InvocationData)
                {
                    String formattedMetricName = fCache.getFormattedMetrics(9);
                    defaultBackendBlameStackAnnotator.annotateBlameStack(formattedMetricName, currentCursor, (InvocationData) currentData);
                }
                else if (defaultBackendBlameStackAnnotator != null)
                {
                    String formattedMetricName = fCache.getFormattedMetrics(9);
                    defaultBackendBlameStackAnnotator.annotateBlameStack(formattedMetricName, currentCursor, currentData);
                }
                // Set even when no annotator was found, so the lookup is not repeated for this
                // element until it is replaced.
                fIsCursorProcessed = true;
            }
        }
    }
}
