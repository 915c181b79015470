package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class represents a thread local hash map, and is a subclass of 
 * com.dorratra.util.adt.ConcurrentThreadLocalHashMap, with the addition,
 * that it has values wrapped in a UsedCounterValue which counts how often the value was 
 * used. A LeastRecentlyUsedCleaner, beaten by a heartbeat, works on those 
 * counters and removes less frequently used elements. 
 * 
 * <b>NOTE: </b>The usual rules for using a not thread safe hash map applies here: do not update the value of an item 
 * on the "other" thread<p>
 * 
 */
public class ConcurrentLRUAgingHashMap<K, V> extends ConcurrentThreadLocalHashMap<K, UsedCounterValue<V>> {

	private volatile long fUpdateAgingFrequency;
	private volatile IntervalHeartbeat fHeartbeat;
	private static final Module kModule = new Module("ConcurrentAgingThreadLocalHashMap");
	/**
	 * The aging behavior, killed when it is replaced.
	 */
	private volatile WaitAndExecuteBehavior agingBehavior;
	/**
	 * The semaphore we use to make sure the state of the aging behavior 
	 * does not fluctuate
	 */
	private final Object behaviorKillLock = new Object(); 

	private volatile int upperbound;
	private volatile int lowerbound;
	private volatile int maxSize;
	
	public AtomicInteger usedCount=new AtomicInteger(0);
	public AtomicBoolean ismaxUsedCount=new AtomicBoolean(false);
	
	
	private static final long serialVersionUID = 1L;

	public ConcurrentLRUAgingHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal, int initialSize,
			int threadLocalSize, float loadFactor,
			long updateAgingFrequency, int numThreads) {
		// updateAgingFrequency and beat are not used here; aging starts only via startAging.
		super(feedback, useThreadLocal, useThreadLocal, initialSize, threadLocalSize,
				loadFactor, numThreads);
	}
	/**
	 * Constructs a Map with a least recently used cleaner <br>
	 * <b>NOTE:</b> Do not overwrite the values in this map from both threads, without aging in between !!!<br>
	 * Also - use with care, and concentrate on reducing implementation bugs
	 * @param beat The master heartbeat that should beat the aging process
	 * @param feedback The feedback service with which all exceptions in this constructors scope are updated with-in this scope
	 * @param useThreadLocal If this paramter turned true, the map makes sure the same entries are available on each thread.
	 * @param maxsize The maximum size; the cleaner bounds are derived from it
	 */
	public ConcurrentLRUAgingHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,boolean useThreadLocal,int maxsize) {
		this(beat,feedback,useThreadLocal,750,75,0.75f,15000,8);
		maxSize=maxsize;
		// Cleaner bounds are 80% and 40% of maxsize, e.g. 1000 gives 800 and 400. They are set
		// after this(...) and before startAging, which reads them.
		upperbound=(int)(maxsize*0.8);
		lowerbound=(int)(maxsize*0.4);
		// The aging frequency is fixed at 15000 here, regardless of the value passed to the
		// chained constructor.
		startAging(beat, 15000);
	}

	public ConcurrentLRUAgingHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal) {
		super(feedback, useThreadLocal, useThreadLocal);
	}

	public ConcurrentLRUAgingHashMap() {
	}
	
	public void startAging(IntervalHeartbeat heartbeat, long updateAgingFrequency)
	{
		if(heartbeat != null)
		{
			// The lock makes replacing the behavior atomic, so two concurrent callers cannot both
			// leave a live cleaner.
			synchronized(behaviorKillLock)
			{
				
				if(agingBehavior != null)
				{
					//This gets rid of the existing aging behavior before it is replaced
					agingBehavior.kill();
				}
				this.fHeartbeat = heartbeat;
				this.fUpdateAgingFrequency = updateAgingFrequency;
				this.agingBehavior = new LeastRecentlyUsedCleaner(this, fHeartbeat, fUpdateAgingFrequency,upperbound,lowerbound,"concurrentLRUAgingMap");
			}			
		}
		else
		{
			// Assumes getFeedback() is non-null when no heartbeat is supplied.
			if(getFeedback().isDebugEnabled(kModule))
			{
				getFeedback().debug(kModule, "Cannot Start Aging: heartbeat supplied is null");
			}
		}
	}
	
	
	
	
	@Override
	@SuppressWarnings("unchecked")
	public UsedCounterValue<V> get(Object key) {
		
		return super.get(key);
	}
	/**
	 * Returns the unwrapped value for the key.
	 * @param key The key
	 * @return The value, or null if there is none.
	 */
	public V getUsed(K key)
	{
		final UsedCounterValue<V> result = super.get(key);
		if(result != null)
		{
			return result.get(this);
		}
		return null;
	}

	
	
	@Override
	protected void onGet() {
		
	}
	
	
	@Override
	protected void onPut() {
		
	}

	
	/**
	 * Puts a value in the map, wrapped in a UsedCounterValue.
	 * @param key The key for the data elem.
	 * @param value The value for the data elem.
	 * @return The unwrapped previous value, or null
	 */
	public V putUsed(K key, V value)
	{
		final UsedCounterValue<V> result = put(key, new UsedCounterValue<V>(value,this) );
		if(result != null)
		{
			return result.get(this);
		}
		return null;
	}
	public int getMaxSize() {
		return maxSize;
	}
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized boolean reInit(){
		Iterator i=this.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<K, UsedCounterValue<V>> entry = (Map.Entry<K, UsedCounterValue<V>>) i.next();
			UsedCounterValue value=entry.getValue();
			// Resets every value's usage counter and the map-level counters; synchronized only
			// excludes other reInit calls, not ordinary puts.
			value.usedCount.set(0);
			entry.setValue((UsedCounterValue<V>) value);
			
		}
		this.ismaxUsedCount.set(false);
		this.usedCount.set(0);
		return true;
	}
}
