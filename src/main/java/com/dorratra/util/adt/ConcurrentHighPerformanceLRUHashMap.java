package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread safe LRU hash map.<br> 
 * 
 * The entries are spread over several access ordered segments, each guarded by its own lock, 
 * and each segment evicts its eldest entry once it grows beyond its maximum size. 
 * 
 *
 * @param <T>
 * @param <V>
 */
public class ConcurrentHighPerformanceLRUHashMap<T, V> implements Map<T, V>, ICappedMap {
	
	
	/**
	 * Number of segments; must be at least 1, or getIndex divides by zero.
	 */
	private final int fConcurrency;
	

	
	/**
	 * A Map entry that is also mutable. we use this internally in the map to 
	 * avoid a lot of object instantiation. 
	 *
	 */
	private class MutableMapEntry implements Entry<T, V>
	{
	    private	 T fKey;
	    private V fValue;
	    
		public T getKey() {
			return fKey;
		}

		public V getValue() {
			return fValue;
		}

		/**
		 * Returns the new value, not the previous one as Map.Entry usually does.
		 */
		public V setValue(V value) {
			fValue = value;
			return fValue;
		}
		
		public void setKey(T fKey) {
			this.fKey = fKey;
		}	
	}
	
	private static class LRUCache extends LinkedHashMap
	{
		private static final long serialVersionUID = 1L;
		private final ReentrantLock lock;
		private final int fMaxSize;
		private volatile IOnEntryRemovedListener fCallback;
		
		/**
		 * 
		 * @param maxSize The number of entries kept before the eldest is evicted
		 */
		public LRUCache(int maxSize) {
			// Access-ordered, so get() moves an entry to the tail and the head is the least
			// recently used. Capacity maxSize+1 with load factor 1 holds maxSize entries plus the
			// one just inserted before eviction without a rehash.
			super(maxSize+1, 1f, true);
			fMaxSize = maxSize;
			lock = new ReentrantLock(false);
		}
		
		@Override
		protected boolean removeEldestEntry(Entry eldest) {
			// Runs inside put under the segment lock, so the callback is also invoked while that
			// lock is held; at most one entry is evicted per put.
			boolean result = super.size() > fMaxSize;
			if(result && fCallback != null)
			{
				fCallback.onEntryRemoved(eldest);
			}
			return result;
		}
	}
	
	
	private static final long serialVersionUID = 123123L;

	/**
	 * The segments, each locked on its own so that access does not 
	 * lock the entire container
	 */
	private final LRUCache[] LRUMaps;
	
	
    private IModuleFeedbackChannel fFeedback;
    
    
    protected final static int kDefaultMaxSize = 16;
    
    protected final static int kDefaultConcurrency = 16;
    
     
	
	
    
	 /**
     * Constructs a new instance with the default concurrency and maximum size
     */
    public ConcurrentHighPerformanceLRUHashMap() {
        this(kDefaultConcurrency, kDefaultMaxSize);
    }

    /**
     * Constructs a new instance with the default concurrency
     * @param maxSize The maximum size of each segment
     */
    public ConcurrentHighPerformanceLRUHashMap(int maxSize) {
        this(kDefaultConcurrency, maxSize );
    }

    /**
     * Constructs a new instance
     * @param concurrency The number of segments
     * @param maxSize The maximum size of each segment
     */
    public ConcurrentHighPerformanceLRUHashMap(int concurrency, int maxSize) {
       fConcurrency = concurrency;
       // Total capacity is concurrency times maxSize, e.g. 16 * 16 = 256 entries by default, but
       // each segment evicts on its own, so an entry can be evicted while other segments still
       // have room.
       LRUMaps = new LRUCache[fConcurrency];
       for(int i = 0; i < fConcurrency; ++i)
       {
    	   LRUMaps[i] = new LRUCache(maxSize);
       }
    }

    
    /**
	 * Returns the index of the segment to go to, using the 
	 * hash code of it's key
	 * @param key The key, whos hashCode is used to route
	 * the access
	 * @return The index of the segment for this key
	 */
	protected final int getIndex(Object key)
	{
		// Routing uses hashCode, so equal keys land in the same segment; a null key goes to
		// segment 0.
		int hashCode = key == null ? 0 : key.hashCode();
		// Clearing the sign bit keeps the index non-negative, e.g. a hash of -7 gives 0x7FFFFFF9 %
		// 16 = 9.
		final int result = (hashCode & 0x7FFFFFFF) %  fConcurrency;
		return result;
	}
	
	
	protected final int getIndexFromHashCode(final int explicitHashCode)
	{
		return (explicitHashCode & 0x7FFFFFFF) % fConcurrency;
	}
    
	public V get(Object key) {
		final int index = getIndex(key);
		return get( index, key);
	}
	
	/**
	 * If the key exists, returns the value. 
	 * @param index The index of the segment
	 * in the "key" location
	 * @param key The lookup key
	 * @return The value in the key's location
	 */
	protected final V get(final int index, Object key)
	{
		final LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			// Even a read must take the lock, because get on an access-ordered map relinks the
			// entry.
			return (V) cache.get(key);
		}
		finally
		{
			cache.lock.unlock();
		}
	}
	
	
	
	public V put(T key, V value) {
		final int index = getIndex(key);
		return put( index, key, value);
	}
	
	/**
	 * Stores the value under the key in the given segment. 
	 * @param index The index of the segment
	 * in the "key" location
	 * @param key The lookup key
	 * @return The previous value in the key's location, or null
	 */
	protected final V put(final int index, T key, V value)
	{
		final LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			return (V) cache.put(key,value);
		}
		finally
		{
			cache.lock.unlock();
		}
	}
	
	
	
	public V putIfAbsent(T key, V value) {
		final int index = getIndex(key);
		return putIfAbsent( index, key, value);
	}
	
	/**
	 * If the key exists, returns its value. otherwise stores the "supplied" value
	 * and returns null. 
	 * @param index The index of the segment
	 * in the "key" location
	 * @param key The lookup key
	 * @return The value in the key's location
	 */
	protected final V putIfAbsent(final int index, T key, V value)
	{
		final LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			// containsKey and put run under the same lock, so no other thread can insert between
			// them.
			if(!cache.containsKey(key))
			{
				return (V) cache.put(key, value);	
			}
			return (V) cache.get(key);
		}
		finally
		{
			cache.lock.unlock();
		}
	}
	
	
	 public int approximateSize()
	 {
		 int approximateSize = 0;
		 for(int i = 0; i < fConcurrency; ++i)
		 {
			 // Segments are read without their locks and at different moments, so the sum is only
			 // approximate under concurrent updates.
			 approximateSize += LRUMaps[i].size();
		 }
		 return approximateSize;
	 }
	
	public int size() {
		return approximateSize();
	}

	public boolean isEmpty() {
		return approximateSize() == 0;
	}
	
	
	public boolean containsKey(Object key) {
		final int index = getIndex(key);
		return containsKey(index, key);
	}
	
	/**
	 * Returns(synchronously!) the result of "contains" key from the hash map, with respect to index, for locking.
	 * @param index The index of the segment
	 * in the "key" location
	 * @param key The lookup key
	 * @return Whether the key is contained
	 */
	protected final boolean containsKey(final int index, Object key)
	{
		final LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			return cache.containsKey(key);
		}
		finally
		{
			cache.lock.unlock();
		}
	}
	
	public boolean containsValue(Object value) {
		// Locks one segment at a time; the answer is not a snapshot of the whole map.
		for(int i = 0; i < fConcurrency; ++i)
		{
			final LRUCache cache = LRUMaps[i];
			cache.lock.lock();
			try {
				if(cache.containsValue(value))
				{
					return true;
				}
			}
			finally
			{
				cache.lock.unlock();
			}
		}
		return false;
	}
	
	public V remove(Object key) {
		final int index = getIndex(key);
		return remove( index,  key);
	}
	
	/**
	 * properly removes from the segment in the specified location
	 * if key exists returns current location data, otherwise "null"
	 * @param index The index of the segment (to avoid the second hash code phase)
	 * @param key The key
	 * @return The current data or null, according to the above
	 */
	protected final V remove(int index, Object key)
	{
		final LRUCache cache = LRUMaps[index];
		cache.lock.lock();
		try {
			return (V) cache.remove(key);
		}
		finally
		{
			cache.lock.unlock();
		}
	}
	
	public void putAll(Map m) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		for(int i = 0; i < fConcurrency; ++i)
		 {
			final LRUCache cache = LRUMaps[i];
			cache.lock.lock();
			try {
				cache.clear();
			}
			finally
			{
				cache.lock.unlock();
			}
		 }
	}
	
	/**
	 * not internally supported for now
	 */
	public Set<T> keySet() {
		throw new UnsupportedOperationException();
	}

	/*
	 * Unsupported operations
	 */
	public Collection<V> values() {
		throw new UnsupportedOperationException();
	}
	
	/*
	 * Not supported operations
	 */
	public Set<Map.Entry<T, V>> entrySet() {
		throw new UnsupportedOperationException();
	}

	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public void setFeedback(IModuleFeedbackChannel feedback) {
		fFeedback = feedback;
	}

	public void setCallback(IOnEntryRemovedListener callback)
	{
		for(int i = 0; i < fConcurrency; ++i)
		{
			LRUMaps[i].fCallback = callback;
		 }
	}
	
	@SuppressWarnings("unchecked")
	public void iterateThrougEntries(IOperateOnEntry delegate)
	{
		T key = null;
		V value = null;
		Collection<T> c = new ArrayList<T>();
		ConcurrentHighPerformanceLRUHashMap<T, V>.MutableMapEntry entry = new MutableMapEntry();
		for(int i = 0; i < fConcurrency; ++i)
		{
			final LRUCache cache = LRUMaps[i];
			//first sync... just to get the keys
			cache.lock.lock();
			try
			{
				c.addAll(cache.keySet());	
			}
			finally
			{
				cache.lock.unlock();
			}
			
			//for every key of the segment
			for(Iterator<T> j = c.iterator(); j.hasNext();)
			{
				cache.lock.lock();
				try
				{
					// next() is called inside the lock only to group it with the get; the list c
					// is local to this call.
					key = j.next();
					value = (V) cache.get(key);
				}
				finally
				{
					cache.lock.unlock();
				}
				entry.setKey(key);
				entry.setValue(value);
				delegate.doOnEntry(entry);
			}
			//clear for next iteration
			c.clear();
		}
	}
	
	/**
	 * May be much slower then size(), if used with lists and strings
	 * @return
	 */
	public int deepSize()
	{
		 // Counts each entry once plus the element count of List or QueueWrapper values and the
		 // character length of String values, e.g. one entry holding "abc" adds 4.
		 int approximateSize = 0;
		 
		 for(int i = 0; i < fConcurrency; i++)
		 {
			final LRUCache cache = LRUMaps[i];
			cache.lock.lock();
			try
			{
				for(Iterator it = LRUMaps[i].values().iterator(); it.hasNext(); )
				{
					Object value = it.next();
					if(value!=null&&value instanceof List)
					{
						approximateSize+= ((List)value).size();
					}
					else if(value!=null&&value instanceof QueueWrapper)
					{
						approximateSize+= ((QueueWrapper)value).size();
					}
					else if(value!=null&&value instanceof String)
					{
						approximateSize+= ((String)value).length();
					}
				}
				approximateSize+= LRUMaps[i].size();
			}
			finally
			{
				cache.lock.unlock();
			}
		 }
		 return approximateSize;
	}
}
