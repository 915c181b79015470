/*
 * Identity-keyed weak map built on the weak thread-local base map, which is constructed with a
 * heartbeat and a stale-check frequency. putWeak stores each key wrapped in a new WeakIdentityKey
 * registered with the inherited fWeakReferenceQueue. Gets, removals and containment checks probe
 * with an unregistered SimpleIdentityKey, relying on it matching the stored weak key for the same
 * object.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

public final class ConcurrentWeakIdentityThreadLocalHashMap<K,V> extends AConcurrentWeakBehaviorThreadLocalHashMap<IIdentityKey<K>,V> {

	protected static final Module kModule = new Module(
			"ConcurrentWeakIdentityThreadLocalHashMap");

	private static final long serialVersionUID = 1L;

	public ConcurrentWeakIdentityThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal, long staleCheckFrequency) {
		super(beat, feedback, useThreadLocal, staleCheckFrequency);
	}

	public ConcurrentWeakIdentityThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal,
			int initialSize, 
			int threadLocalSize, 
			float loadFactor,
			long staleCheckFrequency, 
			int numThreads) {
		
		super(beat, feedback, useThreadLocal, initialSize, threadLocalSize, loadFactor, staleCheckFrequency, numThreads);
	}

	public ConcurrentWeakIdentityThreadLocalHashMap() {
		super();
	}

	public final V putWeak(K key, V value)
	{
		// A fresh weak key per call; put with a null value follows the inherited put.
		return put(new WeakIdentityKey<K>(key, fWeakReferenceQueue), value);
	}
	public final boolean removeWeak(K key, V value)
	{
		// The probe is not registered with the queue; only stored keys are.
		return remove(new SimpleIdentityKey(key), value);
	}
	public final V removeWeak(K key)
	{
		return remove(new SimpleIdentityKey(key));
	}

	public final V getWeak(K key)
	{
		return get(new SimpleIdentityKey<K>(key));
	}
	
	public final boolean containsWeakKey(K key)
	{
		// A new probe per call; nothing is reused across calls here.
		return containsKey(new SimpleIdentityKey<K>(key));
	}
	
}
