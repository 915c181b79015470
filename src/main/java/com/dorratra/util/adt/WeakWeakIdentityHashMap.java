package com.dorratra.util.adt;

import java.util.Map;

/**
 * A map that uses weak identity keys and weak references as values
 * to keep track of objects without preventing those objects
 * from being garbage collected. When an object is garbage collected
 * its key and value are automatically removed.
 *
 * <p>
 * Garbage collected entries are cleaned up through a ReferenceQueue.
 */
public final class WeakWeakIdentityHashMap {
		
	// The default initial capacity for a hash map.
	private static final int kDefaultInitialCapacity = 11;
	// The default load factor for a hash map.
	private static final float kLoadFactor = 0.75f;

	// The reference queue used for purging objects.
	private final java.lang.ref.ReferenceQueue fReferenceQueue;

	// The table of Entries - System.identityHashCode is used to hash.
	private Entry[] fTable;
	// The number of entries in the map.
	private int fCount;

	/**
	 * Creates a new HashMap mapping weak keys to weak values
	 * with a default capacity and load factor.
	 */
	public WeakWeakIdentityHashMap() {
		this(kDefaultInitialCapacity);
	}

	/**
	 * Creates a new HashMap mapping weak keys to weak 
	 * values with the given initial capacity and load factor.
	 * 
	 * @param initialCapacity the initial capacity of this weak identity hash map
	 */
	public WeakWeakIdentityHashMap(int initialCapacity) {
		// A capacity of zero would make the modulo in every lookup divide by zero.
		if (initialCapacity < 1) {
			throw new IllegalArgumentException("Capacity must be positive: " + initialCapacity);
		}
		// Each Entry registers itself on this queue, so poll() later returns the Entry whose key
		// was collected.
		fReferenceQueue = new java.lang.ref.ReferenceQueue();
		fTable = new Entry[initialCapacity];
		fCount = 0;
	}

	/**
	 * Returns the number of non collected objects in this hash map.
	 * 
	 * @return int the number of non collection objects
	 */
	public int size() {
		// An entry whose key is alive but whose value was collected is still counted. Only get()
		// unlinks those.
		purge();
		return fCount;
	}

	/**
	 * Returns the value to which the key maps
	 * or null if there is no mapping.
	 * 
	 * @param key get the value this key maps to
	 * @return Object the value this key maps to or null if there is no mapping
	 */
	public Object get(Object key) {		
		purge();
		if (key == null) {
			throw new NullPointerException();
		}
		int hash = System.identityHashCode(key);
		// Masking the sign bit keeps the index non-negative, because % of a negative int is
		// negative in Java. Example: hash 25 with 11 buckets gives index 3.
		int index = (hash & 0x7FFFFFFF) % fTable.length;
		Entry previous = null;
		for (Entry e = fTable[index]; e != null; e = e.fNext) {
			if (e.keyEquals(key)) {
				Object result = e.fValue.get();
				// A live key with a collected value counts as absent and is unlinked here.
				if (result == null) {
					if (previous == null) {
						fTable[index] = e.fNext;
					} else {
						previous.fNext = e.fNext;
					}
					fCount--;
				}
				return result;
			}
			previous = e;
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
		purge();
		
		if (key == null) {
			throw new NullPointerException();
		}
		
		if (value == null) {
			throw new NullPointerException();
		}
		
		int hash = System.identityHashCode(key);
		int index = (hash & 0x7FFFFFFF) % fTable.length;
		for (Entry e = fTable[index]; e != null; e = e.fNext) {
			if (e.keyEquals(key)) {
				Object result = e.fValue.get();
				// Replacing a mapping leaves fCount unchanged. The old value is returned, or null
				// if it was already collected.
				e.fValue = new java.lang.ref.WeakReference(value);
				return result;
			}
		}
		// New entries go at the head of the chain.
		Entry newEntry = new Entry(this, hash, key, value, fTable[index], fReferenceQueue);
		fTable[index] = newEntry;
		fCount += 1;

		// With 11 buckets the limit is 8.25, so the ninth entry rehashes to 23 buckets.
		if (fCount > (fTable.length * kLoadFactor)) {
			rehash();
		}

		return null;
	}

	/**
	 * Returns the keys in this map. Ensures that non of the returned
	 * keys have been garbage collected.
	 * 
	 * @return IdentityHashSet the keys contained in this hash map
	 */
	public IdentityHashSet keySet() {
		purge();
		IdentityHashSet result = new IdentityHashSet();
		Entry e = null;
		
		for (int index = 0; index < fTable.length; index++) {
			for (e = fTable[index]; e != null; e = e.fNext) {
				// The key is read once into a local, so it stays strongly held between the null
				// check and add().
				Object o = e.get();
				if (o != null) {
					result.add(o);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the entry set in this hash map.
	 * 
	 * @return Set the entry set of this hash map
	 */
	public java.util.Set entrySet() {
		purge();
		java.util.Set result = new java.util.HashSet();
		Entry e = null;
		
		for (int index = 0; index < fTable.length; index++) {
			for (e = fTable[index]; e != null; e = e.fNext) {
				Object o = e.get();
				if (o != null) {
					// The set holds Entry objects, which keep Object identity equality and the
					// saved key hash.
					result.add(e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the weak references to the values in this map.
	 * 
	 * @return Collection values in this hash map
	 */
	public java.util.Collection values() {
		purge(); 
		java.util.List result = new java.util.ArrayList(fCount);
		Entry e = null;
		
		for (int index = 0; index < fTable.length; index++) {
			for (e = fTable[index]; e != null; e = e.fNext) {
				// Each element is the value's WeakReference, cleared ones included, so callers
				// must check get() for null.
				result.add(e.fValue);
			}
		}
		return result;
	}

    /**
     * Removes all entries from the map
     */
    public void clear() {
        // The reference queue is not drained. Entries enqueued later are not found by
        // purge(Entry), so fCount is unaffected.
        for (int index = 0; index < fTable.length; index++) {
            fTable[index] = null;
        }
        fCount = 0;
    }
	
	// Increases the capacity of this map.
	private void rehash() {
		// Doubling plus one keeps the length odd: 11, 23, 47.
		Entry[] newTable = new Entry[fTable.length * 2 + 1];
		for (int i = 0; i < fTable.length; i++) {
			Entry e = fTable[i];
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
		fTable = newTable;
	}

	/**
	 * Removes the mapping from the hashmap based on the given key and returns the old value mapped to the key
	 * 
	 * @param key used to get the mapped value to
	 * @return previous mapped value
	 */
	public Object remove(Object key) {
		purge();
		int hash = System.identityHashCode(key);
		int index = (hash & 0x7FFFFFFF) % fTable.length;
		Entry previous = null;
		for (Entry e = fTable[index]; e != null; e = e.fNext) {
			if (e.keyEquals(key)) {
				if (previous == null) {
					fTable[index] = e.fNext;
				} else {
					previous.fNext = e.fNext;
				}
				fCount--;
				return e.fValue.get();
			}
			previous = e;
		}
		return null;
	}

	// Removes all entries whose keys were enqueued after being collected.
	private void purge() {
		// poll() does not block, so this loop ends at once when no key has been collected.
		Entry entry = (Entry) fReferenceQueue.poll();
		while (entry != null) {
			purge(entry);
			entry = (Entry) fReferenceQueue.poll();
		}
	}
	
	// Removes an entry from this map.
	private void purge(Entry entry) {
		// The key is already cleared, so the bucket comes from the hash saved at construction.
		int hash = entry.hashCode();
		int index = (hash & 0x7FFFFFFF) % fTable.length;
		Entry previous = null;
		for (Entry e = fTable[index]; e != null; e = e.fNext) {
			// Matching by identity and doing nothing on a miss keeps fCount right when get, remove
			// or clear already unlinked this entry.
			if (e == entry) {
				if (previous == null) {
					fTable[index] = e.fNext;
				} else {
					previous.fNext = e.fNext;
				}
				fCount--;
				return;
			}
			previous = e;
		}
	}

	// A bucket entry in the hash map.
	public static final class Entry extends java.lang.ref.WeakReference
			implements Map.Entry {
		private final int fHashCode;
		java.lang.ref.WeakReference fValue;
		Entry fNext;
		final WeakWeakIdentityHashMap owner;
		
		Entry(WeakWeakIdentityHashMap map, int hashCode, Object key, Object value, Entry next, java.lang.ref.ReferenceQueue refQueue) {
			// The key is held weakly, and this Entry is enqueued on refQueue once the key is
			// collected.
			super(key, refQueue);
			owner = map;
			fHashCode = hashCode;
			// The value is also held weakly, so a value reachable only through this map can
			// disappear while its key is alive.
			fValue = new java.lang.ref.WeakReference(value);
			fNext = next;
		}

		/**
		 * Returns the hash code of the key in this map.
		 * 
		 * @return int hash code of the key in the map
		 */
		public int hashCode() {
			return fHashCode;
		}

		/**
		 * Compares the pass key to this key and determines if they're equal.
		 * 
		 * @param key reference key used to determine if it's equal to this key
		 * @return boolean true if they're equal, false otherwise
		 */
		boolean keyEquals(Object key) {
			if (get() == key) {
				return true;
			}
			return false;
		}

		/**
		 * @return the key of this entry
		 */
		public Object getKey() {
			return super.get();
		}

		/**
		 * @return the value of the entry
		 */
		public Object getValue() {
			// Returns the WeakReference that wraps the value, not the value itself.
			return fValue;
		}

		/**
		 * @param value value ot set the current value to
		 * @return null
		 */
		public Object setValue(Object value) {
			// not implemented
			return null;
		}
	}
}
