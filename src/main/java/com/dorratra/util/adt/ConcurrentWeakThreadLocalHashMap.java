/*
 * Weak-keyed map built on the weak thread-local base map, which is constructed with a heartbeat
 * and a stale-check frequency. putWeak wraps each key in a new WeakReferenceKey registered with
 * the inherited fWeakReferenceQueue. Gets, removals and containment checks use a
 * SimpleReferenceKey probe built from the same object, relying on it matching the stored weak key.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

public final class ConcurrentWeakThreadLocalHashMap<K,V> extends AConcurrentWeakBehaviorThreadLocalHashMap<WeakReferenceKey<K>,V> {

	protected static final Module kModule = new Module(
			"ConcurrentWeakThreadLocalHashMap");

	private static final long serialVersionUID = 1L;

	public ConcurrentWeakThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal, long staleCheckFrequency) {
		super(beat, feedback, useThreadLocal, staleCheckFrequency);
	}

	public ConcurrentWeakThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback,
			boolean useThreadLocal,
			int initialSize, 
			int threadLocalSize, 
			float loadFactor,
			long staleCheckFrequency, 
			int numThreads) {
		
		super(beat, feedback, useThreadLocal, initialSize, threadLocalSize, loadFactor, staleCheckFrequency, numThreads);
	}

	public ConcurrentWeakThreadLocalHashMap() {
		super();
	}
	
	public final V putWeak(K key, V value)
	{
		// Each call creates a new weak key tied to the queue that stale-key removal drains.
		return put(new WeakReferenceKey<K>(key, fWeakReferenceQueue), value);
	}
	public final boolean removeWeak(K key, V value)
	{
		// The probe holds the key directly and is not registered with any queue.
		return remove(new SimpleReferenceKey(key), value);
	}
	public final V removeWeak(K key)
	{
		return remove(new SimpleReferenceKey(key));
	}

	public final V getWeak(K key)
	{
		return get(new SimpleReferenceKey<K>(key));
	}
	
	public final boolean containsWeakKey(K key)
	{
		// A new probe per call; nothing is reused across calls.
		return containsKey(new SimpleReferenceKey<K>(key));
	}
}
