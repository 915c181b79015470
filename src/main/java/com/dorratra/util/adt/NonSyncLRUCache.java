package com.dorratra.util.adt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A cache with a maximum capacity and a least recently 
 * used (LRU) replacement policy.
 */
public class NonSyncLRUCache {
	/**
	 * maximum cache size, -1 if no maximum
	 */
	private final int fMaxSize;
	/**
	 * lookup table for objects in the cache
	 */
	private final HashMap fLookup;

	/**
	 * cache snapshot
	 */
	private HashMap fSnapshot;

	/**
	 * least recently used item of the cache
	 */
	private ValueWrapper fFirst;

	/**
	 * most recently used item of the cache
	 */
	private ValueWrapper fLast;

	/**
	 * Default constructor of a LRU cache without maximum size.
	 */
	public NonSyncLRUCache() {
		this(-1);
	}

	/**
	 * Constructor of a LRU cache.
	 * @param maxSize the maximum size of the cache and -1 if no max size
	 * @see #size
	 */
	public NonSyncLRUCache(int maxSize) {
		// Zero is allowed and makes put a no-op; -1 means no limit.
		if (maxSize < -1) {
			throw new IllegalArgumentException("the cache size must be at least zero (or -1 if no max size)");
		}
		fMaxSize = maxSize;
		fLookup = new HashMap();
		fFirst = null;
		fLast = null;
	}

	/**
	 * Clears the cache.
	 */
	public void clear() {
		// Every held value goes through objectRemoved before the table is emptied.
		Iterator it = fLookup.values().iterator();
		while (it.hasNext()) {
			objectRemoved(it.next());
		}
		fLookup.clear();
		fFirst = null;
		fLast = null;
	}

	/**
	 * Gets the number of elements in the cache
	 * @return the number of elements in the cache
	 */
	public int size() {
		return fLookup.size();
	}

	/**
	 * get a value from the cache
	 * @param key the key used to lookup the value
	 * @return the value corresponding to the key or null
	 */
	public Object get(Object key) {
		ValueWrapper wrapper = (ValueWrapper)fLookup.get(key);
		if (wrapper == null) {
			return null;
		}
		// A read moves the entry to the most recently used end.
		updateItem(wrapper);
		return wrapper.fValue;
	}

	/**
	 * get the lookup table of the cache.
	 * @return the lookup table
	 */
	protected HashMap getLookup() {
		return fLookup;
	}

	/**
	 * Get a snapshot of the inner cache.
	 *
	 * @return the snapshot of the inner cache
	 */
	public Set keySnapshot() {
		// The snapshot is a shallow copy, so the returned key set does not change with later puts
		// or removes.
		fSnapshot= (HashMap)fLookup.clone();
		return fSnapshot.keySet();
	}

	/**
	 * put a value into the cache
	 * @param key the key to lookup the value with
	 * @param value the value to cache
	 */
	public void put(Object key, Object value)  {
		// early return if no capacity 
		if (fMaxSize == 0) {
			return;
		}
		// datastructure is full
		if (fMaxSize != -1 && size() == fMaxSize) {
			ValueWrapper removed = removeItem();
			if (removed != null) {
				// already unlinked, only the lookup entry is left
				fLookup.remove(removed.fKey);
				objectRemoved(removed.fValue);
			}
		}
		ValueWrapper wrapper = (ValueWrapper)fLookup.get(key);
		if (wrapper != null) {
			// An existing key's old wrapper is unlinked but objectRemoved is not called for its
			// value.
			removeItem(wrapper);
		}
		wrapper = new ValueWrapper(key, value);
		fLookup.put(key, wrapper);
		addItem(wrapper);
	}

	/**
	 * Cleans up before an object is removed from the cache.
	 *
	 * @param value the value to clean up
	 */
	protected void objectRemoved(Object value) {
	}

	/**
	 * remove a value from the cache
	 * @param key the key to remove the value with
	 * @return the removed value
	 */
	public Object remove(Object key) {
		ValueWrapper wrapper= (ValueWrapper)fLookup.remove(key);
		if (wrapper == null) {
			return null;
		}
		removeItem(wrapper);
		objectRemoved(wrapper.fValue);
		return wrapper.fValue;
	}

	/**
	 * New items go at the fLast end; fFirst is always the next to be evicted.
	 */
	private void addItem(ValueWrapper wrapper) {
		if (fFirst == null) {
			fFirst = wrapper; 
			fLast = fFirst;
		}
		else {
			wrapper.fPrev = fLast;
			if (fLast != null) {
				fLast.fNext = wrapper;
			}
			fLast = wrapper;
		}
	}

	private void updateItem(ValueWrapper wrapper) {
		removeItem(wrapper);
		addItem(wrapper);
	}

	private ValueWrapper removeItem() {
		ValueWrapper item = fFirst;
		if (item != null) {
			removeItem(item);
		}
		return item;
	}

	private void removeItem(ValueWrapper wrapper) {
		// A single item has neither neighbour, which empties the list.
		if (wrapper.fPrev == null) {
			if (wrapper.fNext == null) {
				fFirst = null;
				fLast = null;
			}
			else {
				fFirst = wrapper.fNext;
				fFirst.fPrev = null;
			}
		}
		else if (wrapper.fNext == null) {
			fLast = wrapper.fPrev;
			fLast.fNext = null;
		}
		else {
			wrapper.fNext.fPrev = wrapper.fPrev;
			wrapper.fPrev.fNext = wrapper.fNext;
		}
		wrapper.fPrev = null;
		wrapper.fNext = null;
	}

	/**
	 * A ValueWrapper is an entry in the cache that knows its neighbours and
	 * the key for the lookup table.
	 */
	private class ValueWrapper {
		public Object fKey;
		public Object fValue;
		public ValueWrapper fPrev;
		public ValueWrapper fNext;

		/**
		 * creates a new ValueWrapper for the given value 
		 * @param key the key to remove the value with
		 * @param value the value to cache
		 */
		public ValueWrapper(Object key, Object value) {
			fKey = key;
			fValue = value;
			fPrev = null;
			fNext = null;
		}
	}
}
