package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A cache that uses weak references as keys and values
 * to keep track of objects without preventing those objects
 * from being garbage collected. When an object is garbage collected
 * its key and value are automatically removed.
 * 
 */
public final class WeakWeakObjectMapCache {	
	
	// The default initial capacity for a hash map.
	private static final int kDefaultInitialCapacity = 11;
	
	// The default load factor for a hash map.
	private static final float kLoadFactor = 0.75f;
	
	// Small cache - Small Default Number of cached maps
	private static final int kSmall = 8;
	
	// Medium cache - Medium Default Number of cached maps
	private static final int kMedium = 32;
	
	// Large cache - Large Default Number of cached maps
	private static final int kLarge = 64;

	// The reference queue used for purging objects.
	private final ReferenceQueue[] fReferenceQueue;
	
	// The tables of Entries, one per map index.
	private Entry[][] fTable;
	
	// The number of entries in the map.
	private int[] fCount;
	
	// The mask for bitwise & hashcode 
	private int fBitMask;
	
	// The blocks of maps used for the cache like a table
	private int fArraySize;
	
	// Flag used to enable id hash mode
	private boolean fUseIdentity;
	
	// Per-thread child cache, or null if not used
	private ThreadLocal tLocal;

	/**
	 * Creates a new Cache mapping weak keys to weak values with a
	 * default capacity, load factor, and cache size
	 * 
	 * Use normal key hash code to index map.
	 */
	public WeakWeakObjectMapCache() {
		// The defaults are 11 buckets per slot, 32 slots, hashCode() hashing and a per-thread
		// child cache.
		this(kDefaultInitialCapacity, kMedium, false, true);
	}

	/**
	 * Creates a new Cache mapping weak keys to weak values with a
	 * default capacity, load factor, and cache size
	 * 
	 * Uses the identity hash code if useIdentity is set, otherwise
	 * the normal key hash code
	 */
	public WeakWeakObjectMapCache(boolean useIdentity) {
		this(kDefaultInitialCapacity, kMedium, useIdentity, true);
	}

	/**
	 * Creates a new Cache mapping weak keys to weak values wniw
	 * small default capacity, load factor, and cache size
	 * 
	 * Uses the identity hash code if useIdentity is set
	 */
	public static WeakWeakObjectMapCache getSmallMap(boolean useIdentity) {
		return new WeakWeakObjectMapCache(kDefaultInitialCapacity, kSmall, useIdentity, true);
	}

	/**
	 * Creates a new Cache mapping weak keys to weak values wniw
	 * medium default capacity, load factor, and cache size
	 * 
	 * Uses the identity hash code if useIdentity is set
	 */
	public static WeakWeakObjectMapCache getMediumMap(boolean useIdentity) {
		return new WeakWeakObjectMapCache(kDefaultInitialCapacity, kMedium, useIdentity, true);
	}
	
	
	/**
	 * Creates a new Cache mapping weak keys to weak values wniw
	 * large default capacity, load factor, and cache size
	 * 
	 * Uses the identity hash code if useIdentity is set
	 */
	public static WeakWeakObjectMapCache getLargeMap(boolean useIdentity) {
		return new WeakWeakObjectMapCache(kDefaultInitialCapacity, kLarge, useIdentity, true);
	}
	
	/**
	 * Creates a new Cache mapping weak keys to weak values with the given
	 * initial capacity per map, load factor, and cache size
	 * 
	 * Uses the identity hash code if useIdentity is set, otherwise
	 * the normal key hash code
	 * 
	 * @param initialCapacity the initial capacity of this weak identity hash map entry 
	 * @param arraySize the size of the cache
	 */
	public WeakWeakObjectMapCache(int initialCapacity, int arraySize, boolean useIdentity) {
		this(initialCapacity, arraySize, useIdentity, true);
	}
	
	/**
	 * Creates a new Cache mapping weak keys to weak values with the given
	 * initial capacity per map, load factor, and cache size
	 * 
	 * Uses default hashing policy of normal key hash code to locate cache entry
	 * 
	 * @param initialCapacity the initial capacity of this weak identity hash map entry 
	 * @param arraySize the size of the cache
	 */
	public WeakWeakObjectMapCache(int initialCapacity, int arraySize) {
		this(initialCapacity, arraySize, false, true);
	}
	
	// Creates the initial reference and contructs the tables to 
	// start the cache
	private WeakWeakObjectMapCache(int initialCapacity, int arraySize, boolean useIdentity, boolean useThreadLocal){
		
		if(initialCapacity < 1){
			throw new IllegalArgumentException("Capacity must be positive: " + initialCapacity);
		}
		
		fArraySize = arraySize;
		// The mask reaches every slot only when arraySize is a power of two, as kSmall, kMedium
		// and kLarge are. Example: 32 gives mask 31.
		fBitMask = arraySize - 1; // simple mask
		fUseIdentity = useIdentity;
		
		// Each slot has its own queue, bucket table and count, so slots are purged and locked
		// independently.
		fReferenceQueue = new ReferenceQueue[arraySize];
		fTable = new Entry[arraySize][];
		fCount = new int[arraySize];
		
		//ThreadLocal start
		if(useThreadLocal){
			// Each thread gets its own child cache the first time it is accessed
			tLocal = new ThreadLocal(){
				protected Object initialValue() {
					// The child has one slot. This cache only calls the child's private paths and
					// passes its own hash, so the child's hashing mode and ThreadLocal go unused.
					return new WeakWeakObjectMapCache(kDefaultInitialCapacity, 1, false);
				}
			};
		}
		//ThreadLocal end
		for(int i = 0; i < arraySize; i++){
			fReferenceQueue[i] = new ReferenceQueue();
			fTable[i] = new Entry[initialCapacity];
			fCount[i] = 0;
		}
	}
	
	/**
	 * Returns the number of non collected objects in the cache.
	 * 
	 * @return int the number of non collection objects
	 */
	public int size() {
		// Only the root slots are counted. Copies held in per-thread children are not added.
		int sz = 0;	
		for (int i = 0; i < fArraySize; i++) {
			synchronized(fReferenceQueue[i]){
		  purge(i);
			sz += fCount[i];
			}
		}
		return sz;
	} 
	
	/**
	 * Determines the mapping location in the cache for a given key
	 * by applying a bit mask to the hash code
	 * 
	 * @param hashCode the hash code of the key
	 * @return int the index of the cache to use for the given key
	 */
	private int getIndex(int hashCode){
		// Example: with mask 31, hash 70 maps to slot 6 and hash -1 to slot 31. The mask is
		// non-negative, so the slot is too.
		return hashCode & fBitMask;
	}	
	
	/**
	 * @return WeakWeakObjectMapCache the thread local cache
	 */
	private WeakWeakObjectMapCache getChildCache(){
		WeakWeakObjectMapCache result = null;
	  if(tLocal != null){
	  	result = (WeakWeakObjectMapCache)tLocal.get();
	  }
	  return result;
	}
	
	/**
	 * Returns the hash code of the key for the hash map cache
	 * 
	 * @return hash code of the key
	 */
	private int getHash(Object key){
		if (fUseIdentity) {
			return System.identityHashCode(key);
		} else {
			// A null key throws NullPointerException here. With identity hashing, the null check
			// in getInternal or putInternal throws instead.
			return key.hashCode();
		}
	}
	
	/**
	 * Returns the value to which the key maps
	 * or null if there is no mapping.
	 * 
	 * @param key get the value this key maps to
	 * @return Object the value this key maps to or null if there is no mapping
	 */
	public Object get(Object key){
		int hashCode = getHash(key);		
	  Object result = null;
	  Object tLocalResult = null;
	  WeakWeakObjectMapCache childCache = null;
	  
	  //Check thread local cache without synchronization
	  if(tLocal != null) {
	  	childCache = getChildCache();
	  	// The child belongs to the current thread only, so it is read without locking.
	  	tLocalResult = childCache.get(key, hashCode, false);
	  }
	  
	  //Then check root cache with synchronization
	  if (tLocalResult == null) {
	  	result = get(key, hashCode, true);
	  } else {
	  	result = tLocalResult;
	  }
	 
	  //Finally write result to thread local cache
	  if (result != null) {
	  	if (tLocal != null && tLocalResult == null) {
	  		// A root hit is copied into this thread's child so the next lookup can skip the lock.
	  		childCache.put(key, result, hashCode, false);
	  	}
	  }
	  
	  return result;
	}
	
	private Object get(Object key, int hashCode, boolean sync){
	  Object result = null;
		int mapIndex = getIndex(hashCode);
		if (sync) {
      result = getSync(key, mapIndex, hashCode);
    } else {
    	result = getInternal(key, mapIndex, hashCode);
    }
		return result;
	}
  
	private Object getSync(Object key, int mapIndex, int hashCode){
		Object result = null;
    // The lock is the slot's reference queue, so operations on different slots do not contend.
    synchronized(fReferenceQueue[mapIndex]){
    	result = getInternal(key, mapIndex, hashCode);
    }	
    return result;
	}
	
	private Object getInternal(Object key, int mapIndex, int hashCode){
	  purge(mapIndex);
	  if (key == null) {
		  throw new NullPointerException();
	  }
	  // The low bits pick the slot. The bucket comes from the whole hash modulo this slot's table
	  // length, with the sign bit masked.
	  int index = (hashCode & 0x7FFFFFFF) % fTable[mapIndex].length;
	  Entry e = fTable[mapIndex][index], previous = null;
	  while (e != null) {
	  	// Keys match only by identity, even when they are hashed with hashCode(). An equal but
	  	// distinct key is not found.
	  	if (e.keyEquals(key)) {
	  		Object result = e.fValue.get();
	  		// A live key with a collected value counts as absent and is unlinked here.
	  		if (result == null) {
	  			if (previous == null) {
	  				fTable[mapIndex][index] = e.fNext;
	  			} else {
	  				previous.fNext = e.fNext;
	  			}
	  			fCount[mapIndex]--;
	  		}
	  		return result;
	  	}
	  	previous = e;
	  	e = e.fNext;
	  }
	  return null;
	}
	
	/**
	 * Maps the specified key to the specified value.
	 * 
	 * @param key key to use in maping value to
	 * @param value value to map key to
	 * @return Object previous value this key maps to or null if there was no mapping
	 */
	public Object put(Object key, Object value) {
		int hashCode = getHash(key);  
		if (tLocal != null) {
			WeakWeakObjectMapCache childCache = getChildCache();
			// Only this thread's child is updated. Children of other threads keep whatever they
			// already hold.
			childCache.put(key, value, hashCode, false);
		}
		return put(key, value, hashCode, true);
	}
	
	private Object put(Object key, Object value, int hashCode, boolean sync) {
		int mapIndex = getIndex(hashCode);
		if (sync) {
      return putSync(key, value, mapIndex, hashCode);
    } else {
    	return putInternal(key, value, mapIndex, hashCode);
    }
	}
	
	private Object putSync(Object key, Object value, int mapIndex, int hashCode) {
		Object result = null;
    synchronized(fReferenceQueue[mapIndex]){
    	result = putInternal(key, value, mapIndex, hashCode);
    }	
    return result;
	}
	
	private Object putInternal(Object key, Object value, int mapIndex, int hashCode) {
	  purge(mapIndex);
	  if (key == null) {
		  throw new NullPointerException();
	  }
	  if (value == null) {
		  throw new NullPointerException();
	  }
	  int index = (hashCode & 0x7FFFFFFF) % fTable[mapIndex].length;
	  Entry e = fTable[mapIndex][index];
	  while (e != null) {
	  	if (e.keyEquals(key)) {
	  		Object result = e.fValue.get();
	  		// Replacing a mapping leaves the slot count unchanged.
	  		e.fValue = new java.lang.ref.WeakReference(value);
	  		return result;
	  	}
	  	e = e.fNext;
	  }
	  
	  // The entry registers with this slot's queue, so purge(mapIndex) is the one that finds it
	  // once the key is collected.
	  Entry newEntry = new Entry(this, hashCode, key, value, fTable[mapIndex][index], fReferenceQueue[mapIndex]);
	  fTable[mapIndex][index] = newEntry;
	  fCount[mapIndex] += 1;
	  // The limit is per slot. With 11 buckets, the ninth entry in one slot rehashes that slot
	  // alone to 23 buckets.
	  if (fCount[mapIndex] > (fTable[mapIndex].length * kLoadFactor)) {
		  rehash(mapIndex);
	  }
	  return null;
	}
	
	/**
	 * Returns the keys in this map. Ensures that non of the returned
	 * keys have been garbage collected.
	 * 
	 * @return Set the keys of this cache
	 */
	public Set keySet() {
		Set result = new HashSet();
		
		for (int i = 0; i < fArraySize; i++) {
			synchronized(fReferenceQueue[i]){
			purge(i);
			Entry e = null;
			for (int index = 0; index < fTable[i].length; index++) {
				for (e = fTable[i][index]; e != null; e = e.fNext) {
					Object o = e.get();
					if (o != null) {
						result.add(o);
					}
				}
			}
			}
		}
		return result;
	}

	/**
	 * Returns the weak references to the values in this cache.
	 * 
	 * @return Collection the values cached
	 */
	public Collection values() {
		// The capacity is only a size hint. The list holds WeakReferences, cleared ones included.
		List result = new ArrayList(fArraySize * 3);
		for (int i = 0; i < fArraySize; i++) {
			synchronized(fReferenceQueue[i]){
			purge(i);
			Entry e = null;
			for (int index = 0; index < fTable[i].length; index++) {
				for (e = fTable[i][index]; e != null; e = e.fNext) {
					result.add(e.fValue);
				}
			}
			}
		}
		return result;
	}

	// Increases the capacity of this cache's map.
	private void rehash(int mapIndex) {
		// Doubling plus one keeps the length odd: 11, 23, 47.
		Entry[] newTable = new Entry[fTable[mapIndex].length * 2 + 1];
		for (int i = 0; i < fTable[mapIndex].length; i++) {
			Entry e = fTable[mapIndex][i];
			Entry nextE = null;
			while (e != null) {
				nextE = e.fNext;
				// The saved hash is used because a collected key can no longer supply one.
				int newIndex = (e.hashCode() & 0x7FFFFFFF) % newTable.length;
				Entry newNext = newTable[newIndex];
				e.fNext = newNext;
				newTable[newIndex] = e;
				e = nextE;
			}
		}
		fTable[mapIndex] = newTable;
	}
	
	/**
	 * Removes the mapping from the cache based on the given key and returns the old value mapped to the key
	 * 
	 * @param key used to get the mapped value to
	 * @return previous mapped value
	 */
	public Object remove(Object key) {
		int hashCode = getHash(key);
		if (tLocal != null) {
			WeakWeakObjectMapCache childCache = getChildCache();
			// Removing the child copy stops a later get on this thread from returning the removed
			// value. Other threads' children are left untouched.
			childCache.remove(key, hashCode, false);
		}
		return remove(key, hashCode, true);
	}
	
	private Object remove(Object key, int hashCode, boolean sync) {
	  Object result = null;
		int mapIndex = getIndex(hashCode);
		if (sync) {
      result = removeSync(key, mapIndex, hashCode);
    } else {
    	result = removeInternal(key, mapIndex, hashCode);
    }
		return result;
	}
	
	private Object removeSync(Object key, int mapIndex, int hashCode) {
		Object result = null;
    synchronized(fReferenceQueue[mapIndex]){
    	result = removeInternal(key, mapIndex, hashCode);
    }	
    return result;
	}
	
	private Object removeInternal(Object key, int mapIndex, int hashCode) {
	  purge(mapIndex);
	  int index = (hashCode & 0x7FFFFFFF) % fTable[mapIndex].length;
	  Entry previous = null;
	  for(Entry e = fTable[mapIndex][index]; e != null; e = e.fNext) {
	  	if (e.keyEquals(key)) {
	  		if (previous == null) {
	  			fTable[mapIndex][index] = e.fNext;
	  		} else {
	  			previous.fNext = e.fNext;
	  		}
	  		fCount[mapIndex]--;
	  		return e.fValue.get();
	  	}
      previous = e;
	  }
	  return null;
	}
	
	// Purge all the references that were queued up for
	// cleanup at the given mapIndex.  Please restrict usage
	// of this method to a single thread per a mapIndex as we
	// do not synchronize for this operation.
	private void purge(final int mapIndex) {
		int nPurged = 0;
		// Entries come from this slot's own queue, so they were created for fTable[mapIndex].
		Entry entry = (Entry) fReferenceQueue[mapIndex].poll();
		while (entry != null) {
			purge(entry, mapIndex);
			nPurged++;
			entry = (Entry) fReferenceQueue[mapIndex].poll();
		}
	}
	  
	// Purge the given entry from the map
	private void purge(Entry entry, final int mapIndex) {
	  int hashCode = entry.hashCode();
	  int index = (hashCode & 0x7FFFFFFF) % fTable[mapIndex].length;
	  Entry previous = null;
	  Entry e = fTable[mapIndex][index];
	  while (e != null) {
	  	// Matching by identity and doing nothing on a miss keeps the count right when get or
	  	// remove already unlinked this entry.
	  	if (e == entry) {
	  		if (previous == null) {
	  			fTable[mapIndex][index] = e.fNext;
	  		} else {
	  			previous.fNext = e.fNext;
	  		}
	  		fCount[mapIndex]--;
	  		return;
	  	}
	  	previous = e;
	  	e = e.fNext;
	  }
	}
	  
	// A bucket entry in the hash map.
	private final static class Entry extends WeakReference {
	
	  private final int fHashCode;
	  WeakReference fValue;
	  Entry fNext;
	  final WeakWeakObjectMapCache owner;
	
	  Entry(WeakWeakObjectMapCache map, int hashCode, Object key, Object value, Entry next, ReferenceQueue refQueue) {
	  	// The key is held weakly, and this Entry is enqueued on its slot's queue once the key is
	  	// collected.
	  	super(key, refQueue);
	  	owner = map;
	  	fHashCode = hashCode;
	  	// The value is also held weakly, so a value reachable only through this cache can
	  	// disappear while its key is alive.
	  	fValue = new java.lang.ref.WeakReference(value);
	  	fNext = next;
	  }
	  
	  public int hashCode() {
			return fHashCode;
		}
		
	  boolean keyEquals(Object key) {
	  	if (get() == key) // compare key by identity
	  		return true;
	  	return false;
	  }
	}
	
}
