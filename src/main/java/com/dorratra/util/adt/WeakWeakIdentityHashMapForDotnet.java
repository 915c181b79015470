package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that uses weak identity keys and weak references as values
 * to keep track of objects without preventing those objects
 * from being garbage collected. When an object is garbage collected
 * its key and value are automatically removed.
 *
 * <p>
 * This map is similar to that of WeakWeakIdentityHashMap.  The main difference
 * being that WeakWeakIdentityHashMap uses a ReferenceQueue to cleanup garbage collected
 * entries, while this class does not.
 * 
 * This class depends on polling.
 *
 */
public final class WeakWeakIdentityHashMapForDotnet {
		
	// The default initial capacity for a hash map.
	private static final int kDefaultInitialCapacity = 11;
	// The default load factor for a hash map.
	private static final float kLoadFactor = 0.75f;

	// The table of Entries - System.identityHashCode is used to hash.
	private Entry[] fTable;
	// The number of entries in the map.
	private int fCount;

	/**
	 * Creates a new HashMap mapping weak keys to weak values
	 * with a default capacity and load factor.
	 */
	public WeakWeakIdentityHashMapForDotnet() {
		this(kDefaultInitialCapacity);
	}

	/**
	 * Creates a new HashMap mapping weak keys to weak 
	 * values with the given initial capacity and load factor.
	 * 
	 * @param initialCapacity the initial capacity of this weak identity hash map
	 */
	public WeakWeakIdentityHashMapForDotnet(int initialCapacity) {
		// A capacity of zero would make the modulo in every lookup divide by zero.
		if (initialCapacity < 1) {
			throw new IllegalArgumentException("Capacity must be positive: " + initialCapacity);
		}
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
		
		if (key == null)
			throw new NullPointerException();

		if (value == null)
			throw new NullPointerException();
		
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
		
		Entry newEntry = new Entry(this, hash, key, value, fTable[index]);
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
	public Set entrySet() {
		purge();
		Set result = new HashSet();
		Entry e = null;
		
		for (int index = 0; index < fTable.length; index++) {
			for (e = fTable[index]; e != null; e = e.fNext) {
				Object o = e.get();
				if (o != null) {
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
	public Collection values() {
		purge(); 
		List result = new ArrayList(fCount);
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

	public void clear() {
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
	
	// Scans the whole table and removes entries whose keys were collected.
	private void purge() 
	{
		// There is no reference queue here, so every call scans all buckets. Each public operation
		// except clear costs at least the table length.
		for (int i=0; i<fTable.length; i++) 
		{
			Entry currentEntry = fTable[i];
			if (currentEntry != null) {
				Entry nextEntry = null;
				do {
					// The successor is saved first because purge(currentEntry) unlinks the current
					// entry.
					nextEntry = currentEntry.fNext;
					// A null referent means the key was collected.
					if (currentEntry.get() == null) {
						purge(currentEntry);
					}
					currentEntry = nextEntry;
				} while (nextEntry != null);
			}
		}
	}
	
	// Removes an entry from this map.
	private void purge(Entry entry) {
		// The key is already cleared, so the bucket comes from the hash saved at construction. The
		// chain is walked again from its head to find the predecessor.
		int hash = entry.hashCode();
		int index = (hash & 0x7FFFFFFF) % fTable.length;
		Entry previous = null;
		
		for (Entry e = fTable[index]; e != null; e = e.fNext) {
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
	public static final class Entry extends WeakReference
			implements Map.Entry {
		private final int fHashCode;
		WeakReference fValue;
		Entry fNext;
		final WeakWeakIdentityHashMapForDotnet owner;
		
		Entry(WeakWeakIdentityHashMapForDotnet map, int hashCode, Object key, Object value, Entry next) {
			// No queue is given, so collected keys are found only by the table scan in purge().
			super(key);
			owner = map;
			fHashCode = hashCode;
			// The value is also held weakly, so a value reachable only through this map can
			// disappear while its key is alive.
			fValue = new WeakReference(value);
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
