package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An aging hashtable ensures that no matter how often the value is retrieved
 * from the table, the value will not be held for more than the pre-defined aged
 * time.
 * 
 * Implementations of the class should start the automatic aging process by
 * invoking the startAging() method from the subclass constructor
 */
public class ConcurrentAgingThreadLocalHashMap<K, V extends Object> extends
ConcurrentThreadLocalHashMap<K, DatedValue<V>>
{
    private final CopyOnWriteArraySet fListenersOnAging = new CopyOnWriteArraySet();

    /**
     * If the behaviorKillLock is accesed, this value must also be accessed
     */
    private volatile long fAgingTime;

    /**
     * If the behaviorKillLock is accesed, this value must also be accessed
     */
    private volatile long fUpdateAgingFrequency;

    /**
     * If the behaviorKillLock is accesed, this value must also be accessed
     */
    private volatile IntervalHeartbeat fHeartbeat;

    private volatile long fLastCheckAged = System.currentTimeMillis();

    /**
     * The feedback module used for tracing and debug output
     */
    private static final Module kModule = new Module("ConcurrentAgingThreadLocalHashMap");

    /**
     * The Behavior performing the Aging
     */
    private volatile WaitAndExecuteBehavior agingBehavior;

    /**
     * This lock protects use of the behavior variable. It must be obtained
     * before reading or writing to agingBehavior.
     */
    private final Object behaviorKillLock = new Object();

    /**
     * Keep compiler happy.
     */
    private final static long serialVersionUID = 1L;

    /**
     * Create an Aging hashtable using the concurrency defaults supplied.
     * 
     * @param beat contains the Heartbeat to allow the checking thread to be
     *            driven at set intervals
     * @param feedback the feedback channel
     * @param useThreadLocal allows use of Thread Local variables when accessing
     *            the resources
     * @param initialSize Initial size of the HashMap
     * @param threadLocalSize Initial size of the Thread Local map for each
     *            thread
     * @param loadFactor the load factor for the underlying hash map
     * @param agingTime the time in milliseconds for duration of life of entry
     *            in the hashtable
     * @param updateAgingFrequency number of milliseconds that the aging process
     *            is performed
     * @param numThreads Number of threads that will be used by the Hash map
     */
    public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
            boolean useThreadLocal, int initialSize, int threadLocalSize, float loadFactor,
            long agingTime, long updateAgingFrequency, int numThreads)
    {
        // The single useThreadLocal flag is passed for both thread-local options of the parent.
        super(feedback, useThreadLocal, useThreadLocal, initialSize, threadLocalSize, loadFactor,
                numThreads);
        startAging(beat, agingTime, updateAgingFrequency);
    }

    /**
     * Create Aging hastable using the concurrency defaults supplied.
     * 
     * @param beat contains the Heartbeat to allow the checking thread to be
     *            driven at set intervals
     * @param feedback the feedback channel
     * @param useThreadLocal allows use of Thread Local variables when accessing
     *            the resources
     * @param agingTime the time in milliseconds for duration of life of entry
     *            in the hashtable
     * @param updateAgingFrequency number of milliseconds that the aging process
     *            is performed
     */
    public ConcurrentAgingThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
            boolean useThreadLocal, long agingTime, long updateAgingFrequency)
    {
        // Defaults: initial size 750, thread-local size 75, load factor 0.75, 8 threads.
        this(beat, feedback, useThreadLocal, 750, 75, 0.75f, agingTime, updateAgingFrequency, 8);
    }

    /**
     * Instantiate a concurrent aging hashtable with the same default initial
     * size and max size as ConcurrentThreadLocalHashMap. This Map will contain
     * the same object type. The default concurrency parameters will be used for
     * the Hashtable
     * 
     * @param feedback the feedback channel
     * @param useThreadLocal allows use of Thread Local variables when accessing
     *            the resources
     */
    public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal)
    {
        // Aging is not started here. startAging must be called or entries never expire.
        super(feedback, useThreadLocal, useThreadLocal);
    }

    /**
     * Instantiate a concurrent aging hashtable with same object type and
     * concurrency constraints as the ConcurrentThreadLocalHashMap object.
     * 
     * @param feedback the feedback channel
     * @param useThreadLocal allows use of Thread Local variables when accessing
     *            the resources
     * @param concurrencyFactor defines the level of concurrency that the hash
     *            table will have
     * @param maxSize the size passed on to the underlying map
     */
    public ConcurrentAgingThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal,
            int concurrencyFactor, int maxSize)
    {
        super(feedback, useThreadLocal, useThreadLocal, 2 * concurrencyFactor, maxSize);
    }

    public ConcurrentAgingThreadLocalHashMap()
    {
        super();
    }

    /**
     * Activates the aging process which asynchronously check the age of each
     * entry and remove elements that age old.
     * 
     * @param heartbeat contains the Heartbeat to allow the checking thread to
     *            be driven at set intervals
     * @param agingTime the time in milliseconds for duration of life of entry
     *            in the hashtable
     * @param updateAgingFrequency number of milliseconds that the aging process
     *            is performed
     */

    public void startAging(IntervalHeartbeat heartbeat, long agingTime, long updateAgingFrequency)
    {
        if (heartbeat != null)
        {
            synchronized (behaviorKillLock)
            {
                // Restarting aging kills the previous behavior first, so only one aging task runs.
                if (agingBehavior != null)
                    agingBehavior.kill();

                fHeartbeat = heartbeat;
                fUpdateAgingFrequency = updateAgingFrequency;
                fAgingTime = agingTime;

                agingBehavior = new WaitAndExecuteBehavior(fHeartbeat, fUpdateAgingFrequency,
                        "concurrentMapAging")
                {
                    protected boolean execute()
                    {
                        // Read before the lock; since the lock is reentrant this is just a
                        // consistent snapshot.
                        long currentAging = getAging();
                        synchronized (behaviorKillLock)
                        {
                            // Copy the listeners so they are not iterated
                            // while being modified
                            ArrayList listOfListeners = new ArrayList();
                            Iterator i = fListenersOnAging.iterator();
                            while (i.hasNext())
                            {
                                listOfListeners.add(i.next());
                            }

                            IListenerOnAging[] listenersAsArray = new IListenerOnAging[listOfListeners
                                    .size()];
                            listenersAsArray = (IListenerOnAging[]) listOfListeners
                                    .toArray(listenersAsArray);

                            int lengthOfListeners = listenersAsArray.length;

                            // Stamped before the scan. onGet/onPut compare thread-local map
                            // creation times against it, so local maps created earlier get
                            // flushed.
                            fLastCheckAged = System.currentTimeMillis();

                            if (getFeedback().isTraceEnabled(kModule))
                            {
                                getFeedback().trace(
                                        kModule,
                                        "Starting check for aging at "
                                                + new Date() + " on a map size of "
                                                + ConcurrentAgingThreadLocalHashMap.this.size());
                            }
                            Iterator<Map.Entry<K, DatedValue<V>>> iterator = entrySet().iterator();
                            // Entries dated before now minus the aging time are expired. E.g. at
                            // 10000 ms with aging 3000, anything dated before 7000 is removed.
                            long oldestValid = fLastCheckAged - currentAging;
                            while (iterator.hasNext())
                            {
                                Map.Entry<K, DatedValue<V>> entry = iterator.next();

                                if (oldestValid > entry.getValue().fDate)
                                {
                                    if (getFeedback().isTraceEnabled(kModule))
                                    {
                                        getFeedback()
                                                .trace(kModule, "Aging key " + entry.getKey());
                                    }
                                    // Listeners are called before iterator.remove, while the entry
                                    // is still in the map, and they run under behaviorKillLock.
                                    if (lengthOfListeners > 0)
                                    {
                                        for (int listenerIndex = 0; listenerIndex < lengthOfListeners; listenerIndex++)
                                            listenersAsArray[listenerIndex].onAging(entry.getKey(), entry
                                                    .getValue().fObject, entry.getValue().fDate,
                                                    currentAging);
                                    }
                                    iterator.remove();
                                }
                            }

                            if (getFeedback().isTraceEnabled())
                                getFeedback().trace(
                                        kModule,
                                        "End check for aging at " + new Date()
                                                + ": map size = "
                                                + ConcurrentAgingThreadLocalHashMap.this.size());
                        }
                        // The return value is passed to WaitAndExecuteBehavior; false is returned
                        // on every run.
                        return false;
                    }

                };
            }
        }
        else
        {
            // With a null heartbeat the previous aging behavior, if any, keeps running.
            if (getFeedback().isDebugEnabled(kModule))
                getFeedback().debug(kModule, "Cannot Start Aging: heartbeat supplied is null");
        }

    }

    @Override
    protected void onGet()
    {
        // Only thread-local mode needs this; a local map older than the last aging pass may hold
        // expired values.
        if (fUseThreadLocal)
            if (fLastCheckAged > getLocalMapCreationTime())
                setShouldFlushLocalMap();

    }

    @Override
    protected void onPut()
    {
        if (fUseThreadLocal)
            if (fLastCheckAged > getLocalMapCreationTime())
                setShouldFlushLocalMap();

    }

    /**
     * Allows putting a value in the hashtable, wrapped as a dated value.
     * 
     * @return the previous value for the key, or null
     */
    public V putAged(K key, V value)
    {
        // The entry is stamped at put time, so re-putting a key restarts its age.
        DatedValue<V> result = put(key, new DatedValue<V>(value));
        if (result != null)
            return result.get();
        return null;
    }

    /**
     * Puts the value, wrapped as a dated value, only if the key is absent.
     * 
     * @return the existing value if available, otherwise null
     */
    public V putAgedIfAbsent(K key, V value)
    {
        DatedValue<V> result = putIfAbsent(key, new DatedValue<V>(value));
        if (result != null)
            return result.get();
        return null;
    }

    /**
     * Exclusive retrieval of the aging value
     */
    private long getAging()
    {
        synchronized (behaviorKillLock)
        {
            return fAgingTime;
        }
    }

    public void setAging(long newValue)
    {
        synchronized (behaviorKillLock)
        {
            // Takes effect on the next aging pass.
            fAgingTime = newValue;
        }
    }

    /**
     * When aging occurs, listeners are notified of the aging. If a listener
     * adds this hashmap to itself that should be avoided, because that listener
     * will only be called on the main storage not on local storage
     */
    public void addListenerOnAging(IListenerOnAging listener)
    {
        fListenersOnAging.add(listener);
    }

    /**
     * Remove a listener on aging
     */
    public void removeListenerOnAging(IListenerOnAging listener)
    {
        fListenersOnAging.remove(listener);
    }

}
