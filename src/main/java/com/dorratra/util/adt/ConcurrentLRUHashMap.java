package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentLRUHashMap<K, V> extends ConcurrentThreadLocalHashMap<K, V> {

	protected static Module kModule = new Module("AConcurrentWeakBehaviorThreadLocalHashMap");
	// Constructors given no size put no limit on the map.
	private volatile int Maxsize = Integer.MAX_VALUE;
	private static final long serialVersionUID = 1L;

	
	public ConcurrentLRUHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal,long staleCheckFrequency,int Maxsize){
		this(beat,feedback,useThreadLocal,750, 75, 0.75f, staleCheckFrequency, 8);
		this.Maxsize = Maxsize;
	}
	public ConcurrentLRUHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal, int initialSize,
			int threadLocalSize, float loadFactor,
			long staleCheckFrequency, int numThreads) {
		super(feedback, useThreadLocal, useThreadLocal, initialSize, threadLocalSize,
				loadFactor, numThreads);
	}

	public ConcurrentLRUHashMap() {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	 public synchronized V put(K key, V value)
	{
		 V ret;
		 if(super.containsKey(key)==false){ // if the key doesn't exist
			// Only new keys can trigger eviction; a full map evicts the oldest queued key first.
			if(this.size() >=this.Maxsize) // if this data structure is full
			{
				// On an empty queue poll returns null and remove(null) is passed on to the base
				// map.
				Object leastused= orderedQueue.poll();
				super.remove(leastused);	
			}
			 ret= super.put(key,value);
			 orderedQueue.add(key);
		 }else{
			 // An existing key is not overwritten; the supplied value is returned instead of the
			 // previous one.
			 ret=value;
		 }
		 return ret;
	 }
	 
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized V get(Object key)
	{
		// ConcurrentHashMap.containsKey calls get, so the check goes to the base get instead.
		if(super.get(key) != null){
			MoveElementToTail(key);
		}
		return super.get(key);
	}
	
	@Override
	 public synchronized V remove(Object key) {
		 onRemove();
		 if(super.containsKey(key))
			 orderedQueue.remove(key);
		 return super.remove(key);
    }
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean remove(Object key,Object value) {
		 onRemove();
		 boolean ret= super.remove(key,value);
		 if(ret)
			 orderedQueue.remove(key);
		 return ret;
	}
	
	@Override
	protected void onGet(){}
	@Override
	protected void onPut(){}
	@Override
	protected void onRemove(){}

	
	// keys in order of use, least recently used first
	private volatile ConcurrentLinkedQueue<Object> orderedQueue=new ConcurrentLinkedQueue<Object>();
	/**
	 * Moving a key is a linear remove plus an append on the queue, so each get costs O(n) in the
	 * number of keys.
	 */
	private void MoveElementToTail(Object element){
		orderedQueue.remove(element);
		orderedQueue.add(element);
	}


}
