/*
 * Caches values under weakly held keys in a fixed number of segments, each a chained hash table
 * with its own reference queue, count and bucket array. A key's hash first picks the segment and
 * then the bucket within it. Keys are matched with ==, while the hash is either
 * System.identityHashCode or hashCode(), depending on useIdentity. Public get, put and remove go
 * first through a per-thread child cache, a one-segment instance used without locking, and then
 * reach the shared segment under the lock of that segment's queue. Each locked operation first
 * drains that segment's queue, so entries whose keys were collected are unlinked.
 */
package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A map which holds its keys through java.lang.ref.WeakReference objects and
 * matches them by identity. Neither keys nor values may be null. Does NOT
 * implement Map because a Map implementor uses equals() to look up keys,
 * which is NOT the way this implementation wants to find keys.
 * <p />
 * The entries are spread over several separately locked segments chosen by
 * the key's hash; each thread also keeps an unsynchronized child cache that
 * is consulted first.
 * @see java.lang.ref.WeakReference
 * @see java.lang.ref.ReferenceQueue
 * @see java.lang.ref.Reference
 */
public final class WeakObjectMapCache {

    /**
     * The starting bucket count of each segment, and of each thread's child cache.
     */
    private static final int kDefaultInitialCapacity = 11;
    private static final float kLoadFactor = 0.75f;
    /**
     * Segment counts offered by the factory methods; all are powers of two, so the bit mask
     * reaches every segment.
     */
    private static final int kSmall = 8;
    private static final int kMedium = 32;
    private static final int kLarge = 64;

    /**
     * One queue per segment, used both to receive cleared entries and as the lock for that
     * segment's table and count.
     */
    private final ReferenceQueue[] fReferenceQueue;
    private Entry[][] fTable;
    private  int[] fCount;
    /**
     * arraySize minus one; for example, 32 segments give the mask 31, and a hash of 74 falls in
     * segment 10.
     */
    private int fBitMask;
    private int fArraySize;
    /**
     * When true, keys are placed by identity hash; otherwise they are placed by hashCode(). Either
     * way, matching is by ==.
     */
    private boolean fUseIdentity;
    /**
     * Holds a child cache per thread for this map instance; every public constructor sets it.
     */
    private ThreadLocal tLocal;	

    public WeakObjectMapCache() {
        this(kDefaultInitialCapacity, kMedium, false, true);
    }

    public WeakObjectMapCache(boolean useIdentity) {
        this(kDefaultInitialCapacity, kMedium, useIdentity, true);
    }

    public static WeakObjectMapCache getSmallMap(boolean useIdentity) {
        return new WeakObjectMapCache(kDefaultInitialCapacity, kSmall, useIdentity, true);
    }

    public static WeakObjectMapCache getMediumMap(boolean useIdentity) {
        return new WeakObjectMapCache(kDefaultInitialCapacity, kMedium, useIdentity, true);
    }

    public static WeakObjectMapCache getLargeMap(boolean useIdentity) {
        return new WeakObjectMapCache(kDefaultInitialCapacity, kLarge, useIdentity, true);
    }
    
    public WeakObjectMapCache(int initialCapacity, int arraySize, boolean useIdentity) {
    	this(initialCapacity, arraySize, useIdentity, true);    	
    }
    
    public WeakObjectMapCache(int initialCapacity, int arraySize) {
    	this(initialCapacity, arraySize, false, true);    	
    }

    /**
     * The segment index reaches every segment only when arraySize is a power of two, as with 1, 8,
     * 32 and 64.
     */
    private WeakObjectMapCache(int initialCapacity, int arraySize, boolean useIdentity, boolean useThreadLocal) {
        if (initialCapacity < 1) {
            throw new IllegalArgumentException("Capacity must be positive: " +
                                               initialCapacity);
        }
        fArraySize = arraySize;
        fBitMask = arraySize - 1;
        fUseIdentity = useIdentity;
        fReferenceQueue = new ReferenceQueue[arraySize];
        fTable = new Entry[arraySize][];
        fCount = new int[arraySize];
        
        if (useThreadLocal) {
        	// each thread gets a single-segment child cache
        	tLocal = new ThreadLocal() {
        		protected Object initialValue() {
        			// The child has one segment (mask 0) and receives the parent's hash through
        			// the private overloads, so its own hash mode is not used on those paths.
        			return new WeakObjectMapCache(kDefaultInitialCapacity, 1, false);
        		}
        	};
        }
        
        for (int i = 0; i < arraySize; i++) {
        	fReferenceQueue[i] = new ReferenceQueue();
        	fTable[i] = new Entry[initialCapacity];
        	fCount[i] = 0;
        }
    }

    /**
     * Locks one segment at a time, so the sum is never taken under a single lock.
     */
    public int size() {
    	int sz = 0;
    	// Each segment is purged and read under its lock, but the total may be stale while other
    	// threads are writing.
    	for (int i = 0; i < fArraySize; i++) {
    		synchronized(fReferenceQueue[i]) {
    			purge(i);
    			sz += fCount[i];
    		}
    	}
        return sz;
    }
    
    private int getIndex(int hashCode) {
    	return hashCode & fBitMask;
    }
    
    private WeakObjectMapCache getChildCache() {
    	WeakObjectMapCache result = null;
    	if (tLocal != null) {
    		result = (WeakObjectMapCache)tLocal.get();
    	}
    	return result;
    }
    
    /**
     * With hashCode(), equal but distinct keys land in the same bucket, yet they remain separate
     * entries because keyEquals compares by ==.
     */
    private int getHash(Object key) {
        if (fUseIdentity) {
        	return System.identityHashCode(key);
        }
        return key.hashCode();    	
    }

    public Object get(Object key) {
        int hashCode = getHash(key);
        Object result = null;
        Object tLocalResult = null;
        WeakObjectMapCache childCache = null;
        
        // if we have a childCache, look into that first
        if (tLocal != null) {
        	childCache = getChildCache();
        	// This thread's child is read without a lock, since only this thread reaches it
        	// through the thread-local.
        	tLocalResult = childCache.get(key, hashCode, false);
        }
        
        // couldn't find value in child cache
        if (tLocalResult == null) {
        	// Null from the child means either that the key is absent there or that its weak key
        	// was collected, so the shared segment is consulted.
        	result = get(key, hashCode, true);        	
        }
        
        else {
        	result = tLocalResult;
        }        
        
        // add to child cache if we found a value and that value was not picked up in child cache 
        if (result != null && tLocal != null && tLocalResult == null) {
        	// Copies a hit from the shared map into this thread's child, so the next get for the
        	// same key from this thread avoids the lock.
        	childCache.put(key, result, hashCode, false);        	
        }

        return result;
        	
    }
    
    private Object get(Object key, int hashCode, boolean sync) {
    	Object result = null;
    	int mapIndex = getIndex(hashCode);
    	if (sync) {
    		result = getSync(key, mapIndex, hashCode);
    	} else {
    		result = getInternal(key, mapIndex, hashCode);
    	}
    	return result;    	
    }
    
    private Object getSync(Object key, int mapIndex, int hashCode) {
    	Object result = null;
    	// The lock is the segment's reference queue, which is never replaced, so every thread
    	// working on a segment uses the same lock.
    	synchronized(fReferenceQueue[mapIndex]) {
    		result = getInternal(key, mapIndex, hashCode);
    	}
    	return result;
 
    }
    
    /**
     * For example, a hash of 74 with 32 segments and 11 buckets lands in segment 10 (74 & 31) and
     * bucket 8 (74 % 11).
     */
    private Object getInternal(Object key, int mapIndex, int hashCode) {
        purge(mapIndex);
        if (key == null) {
            throw new NullPointerException();
        }

        int index = (hashCode & 0x7FFFFFFF) % fTable[mapIndex].length;
        for (Entry e = fTable[mapIndex][index]; e != null; e = e.fNext) {
            if (e.keyEquals(key)) {
            	return e.fValue;
            }
        }
        return null;    	
    }

    /**
     * The value is written to this thread's child before the shared map, and the returned previous
     * value comes from the shared map.
     */
    public Object put(Object key, Object value) {
        int hashCode = getHash(key);
        if (tLocal != null) {
        	WeakObjectMapCache childCache = getChildCache();
        	childCache.put(key, value, hashCode, false);        	
        }
        return put(key, value, hashCode, true);
    }

    private Object put(Object key, Object value, int hashCode, boolean sync) {
    	int mapIndex = getIndex(hashCode);
    	if (sync) {
    		return putSync(key, value, mapIndex, hashCode);
    	}
    	return putInternal(key, value, mapIndex, hashCode);
    }
    
    private Object putSync(Object key, Object value, int index, int hashCode) {
    	Object result = null;
    	synchronized(fReferenceQueue[index]) {
    		result = putInternal(key, value, index, hashCode);
    	}
    	return result;
    }
    
    private Object putInternal(Object key, Object value, int mapIndex, int hashCode) {

        // Runs under the segment lock when called from putSync, and unlocked only for the thread's
        // own child cache.
        purge(mapIndex);
        if (key == null) {
            throw new NullPointerException();
        }

        if (value == null) {
            throw new NullPointerException();
        }

        int index = (hashCode & 0x7FFFFFFF) % fTable[mapIndex].length;
        for (Entry e = fTable[mapIndex][index]; e != null; e = e.fNext) {
            if (e.keyEquals(key)) {
                Object result = e.fValue;
                e.fValue = value;
                return result;
            }
        }
        // Registering with this segment's queue makes the collector hand a cleared entry back to
        // the same segment's purge.
        Entry newEntry = new Entry(this, hashCode, key, value, fTable[mapIndex][index], fReferenceQueue[mapIndex]);
        fTable[mapIndex][index] = newEntry;
        fCount[mapIndex]++;
        // Only growth happens here; a segment's bucket array never shrinks.
        if (fCount[mapIndex] > (fTable[mapIndex].length * kLoadFactor)) {
        	rehash(mapIndex);
        }
        return null;    	
    }

    /**
     * The keys are collected into a HashSet, which compares them by equals() and hashCode() rather
     * than by identity.
     */
    public Set keySet() {
        Set result = new HashSet();
        for (int i = 0; i < fArraySize; i++) {
        	synchronized(fReferenceQueue[i]) {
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

    public Collection values() {
        // The starting list capacity is a guess of three values per segment; the list grows as
        // needed.
        List result = new ArrayList(fArraySize*3);
        for (int i = 0; i < fArraySize; i++) {
        	synchronized(fReferenceQueue[i]) {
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
    
    /**
     * Grows one segment from n to 2n + 1 buckets, for example 11 to 23, relinking entries by their
     * stored hash while the caller holds that segment's lock.
     */
    private void rehash(int mapIndex) {
        Entry[] newTable = new Entry[fTable[mapIndex].length * 2 + 1];
        for (int i = 0; i < fTable[mapIndex].length; i++) {
            Entry e = fTable[mapIndex][i];
            Entry nextE = null;
            while (e != null) {
                nextE = e.fNext;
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
     * The key is removed from this thread's child and then from the shared segment; the returned
     * value comes from the shared segment.
     */
    public Object remove(Object key) {
        int hashCode = getHash(key);
        if (tLocal != null) {
        	WeakObjectMapCache childCache = getChildCache();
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
    	synchronized(fReferenceQueue[mapIndex]) {
    		result = removeInternal(key, mapIndex, hashCode);
    	}
    	return result;
    }
    
    private Object removeInternal(Object key, int mapIndex, int hashCode) {
        purge(mapIndex);
        // The bucket is computed from the hash passed in, which matches the hash put used for the
        // same key in the same mode.
        int index = (hashCode & 0x7FFFFFFF) % fTable[mapIndex].length;
        Entry previous = null;
        for (Entry e = fTable[mapIndex][index]; e != null; e = e.fNext) {
            if (e.keyEquals(key)) {
                if (previous == null) {
                    fTable[mapIndex][index] = e.fNext;
                }
                else {
                    previous.fNext = e.fNext;
                }
                fCount[mapIndex]--;
                return e.fValue;
            }
            previous = e;
        }
        return null;
    }

    /**
     * poll() does not block, so only entries already enqueued for this segment are unlinked.
     */
    private void purge(int mapIndex) {
        int nPurged = 0;
        for (Entry entry = (Entry)fReferenceQueue[mapIndex].poll();
             entry != null;
             entry = (Entry)fReferenceQueue[mapIndex].poll()) {
            purge(entry, mapIndex);
            nPurged++;
        }
    }

    /**
     * The cleared entry is located through its stored hash within its own segment and matched by
     * reference; if it is no longer linked, nothing changes.
     */
    private void purge(Entry entry, int mapIndex) {
        int hashCode = entry.hashCode();
        int index = (hashCode & 0x7FFFFFFF) % fTable[mapIndex].length;
        Entry previous = null;
        for (Entry e = fTable[mapIndex][index]; e != null; e = e.fNext) {
            if (e == entry) {
                if (previous == null) {
                    fTable[mapIndex][index] = e.fNext;
                }
                else {
                    previous.fNext = e.fNext;
                }
                fCount[mapIndex]--;
                return;
            }
            previous = e;
        }
    }

    /**
     * A weak reference to the key that doubles as a chain node; its stored hash keeps it placeable
     * after the key is cleared.
     */
    private static final class Entry extends WeakReference {
        private final int fHashCode;
        Object fValue;
        Entry fNext;
        final WeakObjectMapCache fCache;
        
        Entry(WeakObjectMapCache cache, int hashCode, Object key, Object value,
              Entry next, ReferenceQueue queue) {
            super(key, queue);
            fCache = cache;
            fHashCode = hashCode;
            fValue = value;
            fNext = next;
        }

        public int hashCode() {
            return fHashCode;
        }

        boolean keyEquals(Object key) {
            // Compares by identity, so hashCode() mode affects only placement and never matching.
            if (this.get() == key) {
                return true;
            }
            return false;
        }
    }

}
