/*
 * Maps objects by identity through weak keys spread over index slots picked from
 * System.identityHashCode. putWeak and putWeakIfAbsent wrap the key in a WeakIdentityKey
 * registered with fWeakReferenceQueue. getWeak, removeWeak and containsWeakKey borrow a reusable
 * SimpleIdentityKey from the slot's entry in identityKeys, use it as the probe and put it back.
 * removeStaleKeys drains the queue and removes the weak keys queued there. startStaleCheck runs it
 * periodically on a heartbeat behavior.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.lang.ref.ReferenceQueue;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 	LRU map keyed by object identity through weak references. Keys whose
 	referents have been collected are purged by removeStaleKeys.
 */
public class ConcurrentWeakIdentityHighPerformanceLRUHashMap<K, V> extends ConcurrentHighPerformanceLRUHashMap<IIdentityKey<K>, V> {

	/**
	 * Guards both replacing the stale-check behavior and each run of it, so a kill cannot overlap
	 * a running removal.
	 */
	private final Object fBehaviorKillLock = new Object();
	private volatile WaitAndExecuteBehavior fStaleCheckBehavior;
	/**
	 * One reusable probe key per index, concurrency entries long; getAndSet(null) lends it to one
	 * thread at a time.
	 */
	private final AtomicReference<SimpleIdentityKey<K>>[] identityKeys;
	
	/**
	 * Receives weak keys whose referents have been collected; removeStaleKeys drains it.
	 */
	protected transient volatile ReferenceQueue<Object> fWeakReferenceQueue
											= new ReferenceQueue<Object>();
	
	protected static final Module kModule = new Module("ConcurrentWeakIdentityHighPerformanceLRUHashMap");

	public ConcurrentWeakIdentityHighPerformanceLRUHashMap() {
		this(kDefaultConcurrency, kDefaultMaxSize);
	}

	public ConcurrentWeakIdentityHighPerformanceLRUHashMap(int maxSize) {
		this(kDefaultConcurrency, maxSize);
	}

	@SuppressWarnings({ "unchecked" })
	public ConcurrentWeakIdentityHighPerformanceLRUHashMap(int concurrency,
			                                           int maxSize) {
		super(concurrency, maxSize);
		identityKeys = new AtomicReference[concurrency];
		for(int i = 0; i < identityKeys.length; i++){
			// Each slot starts with a probe whose referent is null, so the first lookup can reuse
			// it.
			identityKeys[i] = new AtomicReference<SimpleIdentityKey<K>>(new SimpleIdentityKey<K>(null));
		}
	}

	public final V putWeak(K key, V value) {
		// The index comes from the identity hash, not from key.hashCode(), so it matches the probe
		// lookups below.
		final int index = getIndexFromHashCode(System.identityHashCode(key));
		return put(index, new WeakIdentityKey<K>(key, fWeakReferenceQueue), value);
	}
	
	public final V putWeakIfAbsent(K key, V value){
		final int index = getIndexFromHashCode(System.identityHashCode(key));
		return putIfAbsent(index, new WeakIdentityKey<K>(key, fWeakReferenceQueue), value);
	}
	
	public final V removeWeak(K key){
		final int index = getIndexFromHashCode(System.identityHashCode(key));
		// The borrowed probe is returned to its slot after the lookup, replacing whatever another
		// thread left there.
		final SimpleIdentityKey<K> sik = getIdentityKey(key, index);
		V result = remove(index, sik);
		identityKeys[index].set(sik);
		return result;
	}

	public final V getWeak(K key) {
		final int index = getIndexFromHashCode(System.identityHashCode(key));
		final SimpleIdentityKey<K> sik = getIdentityKey(key, index);
		V result = get(index, sik);
		identityKeys[index].set(sik);
		return result;
	}
	
	public final boolean containsWeakKey(K key){
		final int index = getIndexFromHashCode(System.identityHashCode(key));
		final SimpleIdentityKey<K> sik = getIdentityKey(key, index);
		boolean result = containsKey(index, sik);
		identityKeys[index].set(sik);
		return result;
	}

	// Reuses the per-index lookup key when available, otherwise creates a new one.
	@SuppressWarnings({ "unchecked" })
	private final SimpleIdentityKey<K> getIdentityKey(K key, final int index) {
		// Claiming the slot with null means a concurrent caller on the same index sees null and
		// allocates its own probe.
		SimpleIdentityKey<K> sik = identityKeys[index].getAndSet(null);
		if(sik == null)
			sik = new SimpleIdentityKey<K>(key);
		else
			sik.set(key);		
		return sik;
	}

	public final void removeStaleKeys() {

		// The flag is read once; sizes and counts are computed only when tracing.
		boolean isTraceEnabled = getFeedback() != null ? getFeedback().isTraceEnabled(kModule) : false;
		
		int initialSize = 0;

		if(isTraceEnabled)
			initialSize = size();

		if (isTraceEnabled)
			getFeedback().trace(
					kModule,
					"Starting check for stale keys at " + new Date()
					+ " on a map size of " + initialSize);

		Object entry;
		Object removed;
		int removeCount = 0;

		while ((entry = fWeakReferenceQueue.poll()) != null) {
			// The queued object is the weak key itself; its hashCode must equal the identity hash
			// used at put time to reach the same index.
			final int index = getIndexFromHashCode(entry.hashCode());
			removed = remove(index, entry);
			if (isTraceEnabled && removed != null)
				removeCount++;
		}

		if (isTraceEnabled)
			getFeedback().trace(kModule,
					"End check for stale keys at " + new Date()
					+ ": map size = " + size());

		if (isTraceEnabled && removeCount > 0)
			getFeedback().trace(
					kModule,
					"Check for stale keys: initial size = " + initialSize
					+ ", removed = " + removeCount + ", size = "
					+ size());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void putAll(Map map){
		// Intentionally a no-op.
	}
	
	public void startStaleCheck(IntervalHeartbeat heartbeat, long staleCheckFrequency){
		synchronized(fBehaviorKillLock){
			if(fStaleCheckBehavior != null)
				fStaleCheckBehavior.kill();
			// The behavior's name is prefixed with this map's identity hash.
			fStaleCheckBehavior = new WaitAndExecuteBehavior(heartbeat, staleCheckFrequency, System.identityHashCode(this) + "concurrentMapStaleCheck"){
				@SuppressWarnings("rawtypes")
				@Override
				protected boolean execute() {
					// Taking the same lock makes a kill in startStaleCheck wait for a running
					// removal.
					synchronized(fBehaviorKillLock){
						removeStaleKeys();
					}
					return false;
				}				
			};
		}
	}
}
