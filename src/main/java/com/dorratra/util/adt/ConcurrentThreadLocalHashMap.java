/*
 * A ConcurrentHashMap that can route put, get and remove through a per-thread HashMap instead of
 * the shared table. With fUseThreadLocal off it acts as the shared map, except that putting a null
 * value removes the key. With it on, writes land in the calling thread's local map and, when
 * fConsolidateThreadLocals is set, are also written to the shared map. A local miss in get only
 * falls back to the shared map when consolidating. Each thread's local map is created lazily by
 * getLocalMap and replaced on the next access after checkFlushThreadLocal flags it.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.ADefaultModuleFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentThreadLocalHashMap<K,V> extends ConcurrentHashMap<K, V> {
	
	/**
	 * Used with the two defaults below by the shorter constructors; also passed to the superclass.
	 */
	private static final float kDefaultLoadFactor = (float) .75;
	private static final int kDefaultThreadLocalSize = 750;
	private static final int kDefaultMapSize = 75000;
	/**
	 * Chooses the shared-only path or the per-thread path in put, get and both removes.
	 */
	final boolean fUseThreadLocal;
	/**
	 * When true, each local write or removal is mirrored into the shared map, and a local miss in
	 * get reads the shared map.
	 */
	final boolean fConsolidateThreadLocals;
	/**
	 * Initial capacity and load factor of each thread's HashMap, fixed at construction.
	 */
	final int fThreadLocalSize;
	final float fLoadFactor;
	/**
	 * Never null after construction, because setFeedback substitutes a NullFeedbackChannel.
	 */
	private IModuleFeedbackChannel fFeedback;
	
	private static class NullFeedbackChannel extends ADefaultModuleFeedbackChannel{

		private NullFeedbackChannel() {
			super("NullFeedbackChannel-ConcurrentThreadLocalHashMap");
		}
		
	}
	/**
	 * numberOfThreads becomes the concurrency level of the ConcurrentHashMap.
	 */
	public ConcurrentThreadLocalHashMap(
			IModuleFeedbackChannel feedback,
			boolean useThreadLocal,
			boolean consolidateThreadLocals,
			int initialSize, 
			int threadLocalSize, 
			float loadFactor,
			int numberOfThreads) 
	{
		super(initialSize, loadFactor, numberOfThreads);
		setFeedback(feedback);
		fUseThreadLocal = useThreadLocal;
		fThreadLocalSize = threadLocalSize;
		fLoadFactor = loadFactor;
		fConsolidateThreadLocals = consolidateThreadLocals;
	}
	
	public ConcurrentThreadLocalHashMap(
			IModuleFeedbackChannel feedback,
			boolean useThreadLocal,
			boolean consolidateThreadLocals,
			int numberOfThreads) 
	{
		this(feedback, useThreadLocal, consolidateThreadLocals, kDefaultMapSize, kDefaultThreadLocalSize, kDefaultLoadFactor, numberOfThreads);
	}
	
	public ConcurrentThreadLocalHashMap(
			IModuleFeedbackChannel feedback,
			boolean useThreadLocal,
			boolean consolidateThreadLocals,
			int numberOfThreads, int size) 
	{
		this(feedback, useThreadLocal, consolidateThreadLocals, size, kDefaultThreadLocalSize, kDefaultLoadFactor, numberOfThreads);
	}
	
	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback, boolean useThreadLocal, boolean consolidateThreadLocals) {
		// Concurrency level 8 with the default sizes and load factor.
		this(feedback, useThreadLocal, consolidateThreadLocals, 8);
	}
	
	public ConcurrentThreadLocalHashMap(IModuleFeedbackChannel feedback) {
		this(feedback, false, false, 8);
	}
	
	public ConcurrentThreadLocalHashMap() {
		this(new NullFeedbackChannel(), false, false, 8);
	}

	private static final long serialVersionUID = 1L;

	/**
	 * These are per instance, so each instance keeps its own local map, creation time and flush
	 * flag on each thread.
	 */
	private transient ThreadLocal<Map<?,?>> fLocalMap = new ThreadLocal<Map<?,?>>();	
	/**
	 * Millisecond creation time of this thread's local map, unset until the first access.
	 */
	private transient ThreadLocal<Long> fCreationDate = new ThreadLocal<Long>();
	/**
	 * Set TRUE by checkFlushThreadLocal; getLocalMap discards the map on its next call and clears
	 * this.
	 */
	private transient ThreadLocal<Boolean> fShouldFlush = new ThreadLocal<Boolean>();

	/**
	 * Creates the local map if absent, and replaces it if it is flagged for flushing.
	 */
	public int getLocalMapSize() {
		return getLocalMap().size();
	}
	
	/**
	 * Check to see if the thread local map should be flushed.
	 * @param maxValues Max number of values to keep in the local map
	 * @param maxTime
	 * @return whether the local map has been marked for flushing
	 */
	public boolean checkFlushThreadLocal(int maxValues, long maxTime){
		// The size test runs first and creates the map if needed, so a creation time always exists
		// for the age test; for example, a map created at 1000 with maxTime 500 is flagged at time
		// 1600, since 1600 - 500 = 1100 > 1000.
		if(getLocalMapSize() > maxValues || System.currentTimeMillis() - maxTime > getLocalMapCreationTime())
		{
			// Only flags the map; the same thread's next getLocalMap call replaces it.
			fShouldFlush.set(Boolean.TRUE);
			return true;
		}
		return false;
	}
	
	protected long getLocalMapCreationTime() {
		Long creationDate = fCreationDate.get();
		if(creationDate != null)
			return creationDate;
		// With no map yet, the age test in checkFlushThreadLocal can never pass.
		return Long.MAX_VALUE;
	}

	protected Boolean getShouldFlushLocalMap() {
		return fShouldFlush.get();
	}

	protected void setShouldFlushLocalMap() {
		fShouldFlush.set(true);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public V put(K key, V value){
		onPut();
		if(!fUseThreadLocal)
		{
			// ConcurrentHashMap rejects null values, so a null put becomes a removal.
			if(value == null){
				return super.remove(key);
			}else{
				return super.put(key, value);
			}
		}else{
			//We use our thread local
			V previousValue = getLocalMap().put(key, value);			
			if(previousValue == null){
				previousValue = super.get(key);
			}
			//We enqueue this add.
			if(fConsolidateThreadLocals)
				enqueueAdd(key, value);
			
			return previousValue;
		}
	}
	
	@Override
	public V remove(Object key) {
		onRemove();
		if(!fUseThreadLocal)
		{
			return super.remove(key);
		}else{
			// The shared entry is removed only when consolidating; without a local hit, the shared
			// value is returned.
			V removedValue = getLocalMap().remove(key);
			if(removedValue == null)
				removedValue = super.get(key);
			
			if(fConsolidateThreadLocals)
				enqueueRemove((K) key);
			return removedValue;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean remove(Object key, Object value) {
		onRemove();
		if(!fUseThreadLocal)
		{
			return super.remove(key, value);
		}else{
			// The result reflects only whether the local map held the key; the value argument is
			// not compared there.
			V removedValue = getLocalMap().remove(key);
			if(fConsolidateThreadLocals)
				enqueueRemove((K) key);
			return removedValue != null;
		}
	}

	protected void onPut(){}
	protected void onRemove(){}
	
	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		onGet();
		if(!fUseThreadLocal)
		{
			return super.get(key);
		} else {
			V result = getLocalMap().get(key);
			// A local hit wins; on a miss, the shared map is read only when consolidating,
			// otherwise null is returned.
			if(result != null)
				return result;
			else
				if(fConsolidateThreadLocals)
					return super.get(key);
				else
					return result;
		}
	}
	
	protected void onGet(){}
	
	/**
	 * Calls the inherited put and remove directly, so the shared map is updated without
	 * re-entering this class's overrides or onPut.
	 */
	protected final void enqueueAdd(K key, V value){
		if(value == null)
			super.remove(key);
		else
			super.put(key, value);
		
	}
	protected final void enqueueRemove(K key){
		super.remove(key);
	}
	@SuppressWarnings("unchecked")
	private Map<K,V> getLocalMap(){
		Map<K,V> localMap = (Map<K, V>) fLocalMap.get();
		// The cached map is reused unless this thread has none or it was flagged for flushing.
		if(localMap == null || getShouldFlushLocalMap())
			localMap = createLocalmap();
		return localMap;
	}
	private Map<K,V> createLocalmap() {
		Map<K,V> localMap  = new HashMap<K,V>(fThreadLocalSize, fLoadFactor);
		// Stores the new map, stamps its creation time and clears the flag, so later calls reuse
		// it until the next flush.
		fLocalMap.set(localMap);
		fCreationDate.set(System.currentTimeMillis());
		fShouldFlush.set(Boolean.FALSE);
		return localMap;
	}
	public void setFeedback(IModuleFeedbackChannel feedback) {
		// A null channel is replaced so that getFeedback never returns null.
		if(feedback == null)
			this.fFeedback = new NullFeedbackChannel();
		else
			this.fFeedback = feedback;
	}
	public IModuleFeedbackChannel getFeedback() {		
		return fFeedback;
	}
}
