package com.dorratra.util.adt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A cache of key/value pairs of an optionally bounded size. Entries removed
 * using LRU.
 */
public class Cache
{
    /**
     * Maximum size of the cache (-1 means no max)
     */
    private final int fMaxSize;
    
    /**
     * If the values are unique, this flag will allow reverse cache lookups
     */
    private final boolean fUniqueValues;
    
    /**
     * Map of the key -> value
     */
    private final HashMap fLookup;
    
    /**
     * Map of the backward look up map
     */
    private final HashMap fReverseLookup;
    
    /**
     * Snapshot of the keys
     */
    private HashMap fSnapshot;
    
    /**
     * Head of the list
     */
    private ValueWrapper fFirst;
    
    /**
     * Tail of the list
     */
    private ValueWrapper fLast;

    /**
     * Create an unbounded cache on keys and entries.
     */
    public Cache()
    {
        // Passes -1, so this cache never evicts and keeps no reverse lookup map.
        this(-1, false);
    }

    /**
     * Create a cache of the specified length, which may be 0 or -1 for an
     * infinite size.
     */
    public Cache(int maxSize)
    {
        this(maxSize, false);
    }

    /**
     * Create a cache of the specified length, which may be 0 or -1 for an
     * infinite size. If uniqueValues is given, the objects in the cache are
     * expected to be unique (and a reverse lookup map will be created to
     * accelerate reverse searches using the value to find the key).
     */
    public Cache(int maxSize, boolean uniqueValues)
    {
        // Values below -1 are rejected. 0 is accepted and makes put() a no-op, so the cache always
        // stays empty.
        if (maxSize < -1)
        {
            throw new IllegalArgumentException("the cache size must be at least "
                    + "zero (or -1 if no max size)");
        }
        fMaxSize = maxSize;
        fUniqueValues = uniqueValues;
        fLookup = new HashMap();
        // Always allocated, but only filled when fUniqueValues is set.
        fReverseLookup = new HashMap();
        
        // Will be updated lazily
        fSnapshot = null;
        fFirst = null;
        fLast = null;
    }

    /**
     * Synchronized method to remove all entries from the cache, notifying each
     * removed value.
     */
    public synchronized void clear()
    {
        // Notify all the values
        Iterator values = fLookup.values().iterator();
        while (values.hasNext())
        {
            // Each value is notified before the maps are cleared. An override of objectRemoved
            // that reads the cache still sees the full contents.
            objectRemoved(((ValueWrapper) values.next()).fValue);
        }
        
        // Clear the objects
        fLookup.clear();
        fReverseLookup.clear();
        fSnapshot = null;
        fFirst = null;
        fLast = null;
    }

    /**
     * Get the Keys in the Cache as a snapshot
     */
    public synchronized Set keySnapshot()
    {
        // The clone is reused until a mutation sets fSnapshot back to null. The returned key set
        // stays stable while later puts and removes build a new snapshot.
        if (fSnapshot == null)
        {
            // A shallow clone: the keys are shared, only the map is copied.
            fSnapshot = (HashMap) fLookup.clone();
        }
        return fSnapshot.keySet();
    }

    /**
     * Return the size of the cache.
     */
    public synchronized int size()
    {
        return fLookup.size();
    }

    /**
     * Syncronized method to locate an item in the cache
     */
    public synchronized Object get(Object key)
    {
        ValueWrapper wrapper = (ValueWrapper) fLookup.get(key);
        if (wrapper == null)
        {
            return null;
        }
        
        // Got a usable object, so update its age and return it
        updateItem(wrapper);
        return wrapper.fValue;
    }

    /**
     * Syncronized method to insert object into the cache
     * 
     * @param key Key associated with the object
     * @param value Object that has/is associated with
     */
    public synchronized void put(Object key, Object value)
    {
        // No mapping if the length is 0
        if (fMaxSize == 0)
        {
            return;
        }
        
        // Check if the list is full
        if (fMaxSize != -1 && size() == fMaxSize)
        {
            fSnapshot = null;
            // Evict the least recently used entry (remove() unlinks it)
            ValueWrapper removed = fFirst;
            if (removed != null)
            {
                // Eviction goes through remove(), so the reverse map and objectRemoved both see
                // the evicted value.
                remove(removed.fKey);
            }
        }
        
        // If this object is already cached, pull it out
        ValueWrapper wrapper = (ValueWrapper) fLookup.get(key);
        if (wrapper != null)
        {
            fSnapshot = null;
            // The list link and the old value's reverse mapping are dropped here. The old value
            // gets no objectRemoved call.
            removeItem(wrapper);
            fReverseLookup.remove(wrapper.fValue);
        }
        
        // Add the object
        wrapper = new ValueWrapper(key, value);
        fLookup.put(key, wrapper);
        fSnapshot = null;
        addItem(wrapper);
        if (fUniqueValues)
        {
            // If two keys share an equal value, the later put wins the reverse mapping.
            fReverseLookup.put(value, key);
        }
    }

    /**
     * Subclasses can override this to receive notification when an object is
     * removed from the cache.
     */
    protected void objectRemoved(Object value)
    {
        // Default implementation does nothing.
    }

    /**
     * Syncronized method to remove an item from the cache
     * 
     * @param key Key that the object associated with
     */
    public synchronized Object remove(Object key)
    {
        // Remove the item from the map
        ValueWrapper wrapper = (ValueWrapper) fLookup.remove(key);
        if (wrapper == null)
        {
            return null;
        }

        // Remove the context of the object
        fSnapshot = null;
        removeItem(wrapper);
        // Runs on every removal, even when values are not unique; that map is then empty and
        // nothing changes.
        fReverseLookup.remove(wrapper.fValue);
        objectRemoved(wrapper.fValue);
        return wrapper.fValue;
    }

    /**
     * Do a lookup on the value and return the matching key. This is only
     * useable when the values are expected to be unique.
     */
    public synchronized Object reverseGet(Object value)
    {
        // Check this is allowed
        if (!fUniqueValues)
        {
            throw new IllegalStateException("can only do a reverse cache lookup when the "
                    + "values are unique");
        }
        
        // Do the lookup and update as necessary
        Object key = fReverseLookup.get(value);
        if (key != null)
        {
            // The reverse map can point at a key whose current wrapper holds a different value.
            // Only presence is checked before the entry is touched.
            ValueWrapper wrapper = (ValueWrapper) fLookup.get(key);
            if (wrapper != null)
            {
                updateItem(wrapper);
            }
        }
        
        return key;
    }

    /**
     * Add the specified wrapper to the list.
     */
    private void addItem(ValueWrapper wrapper)
    {
        // If the list is empty, just add it
        if (fFirst == null)
        {
            // The list is empty
            fFirst = wrapper;
            fLast = wrapper;
        }
        else
        {
            // The list isn't empty, so must be added at the end
            wrapper.fPrev = fLast;
            // fLast is never null when fFirst is non-null, so this check is defensive only.
            if (fLast != null)
            {
                fLast.fNext = wrapper;
            }
            fLast = wrapper;
        }
    }

    /**
     * This method will move the item to the end of the list to register it as
     * being used.
     */
    private void updateItem(ValueWrapper wrapper)
    {
        // Maintain an LRU list
        removeItem(wrapper);
        // Callers must pass a wrapper that is currently linked. removeItem treats a wrapper with
        // no neighbours as the only element and clears the list.
        addItem(wrapper);
    }

    /**
     * Remove the item from the list
     */
    private void removeItem(ValueWrapper wrapper)
    {
        // A wrapper with fPrev == null is taken to be the head. Calling this on an unlinked
        // wrapper empties the list.
        if (wrapper.fPrev == null)
        {
            if (wrapper.fNext == null)
            {
                // The list just has this element, so the list is empty
                fFirst = null;
                fLast = null;
            }
            else
            {
                // First item in the list, but there are others
                fFirst = wrapper.fNext;
                fFirst.fPrev = null;
            }
        }
        else if (wrapper.fNext == null)
        {
            // Last item in the list
            fLast = wrapper.fPrev;
            fLast.fNext = null;
        }
        else
        {
            // Mid item
            wrapper.fNext.fPrev = wrapper.fPrev;
            wrapper.fPrev.fNext = wrapper.fNext;
        }
        // Nulling the links keeps a detached wrapper from pointing into the live list before
        // addItem reuses it.
        wrapper.fPrev = null;
        wrapper.fNext = null;
    }

    /**
     * This is the linked list of objects
     */
    private class ValueWrapper implements ICacheable
    {
        public Object fKey;
        public Object fValue;
        public ValueWrapper fPrev;
        public ValueWrapper fNext;

        public ValueWrapper(Object key, Object value)
        {
            fKey = key;
            fValue = value;
            fPrev = null;
            fNext = null;
        }

        /**
         * Forwards the notification to the value if it is cacheable.
         */
        @Override
        public void ICacheable_addedToCache(NotifyingCache cache)
        {
            // The cache passed in is forwarded unchanged; Cache itself never calls these hooks.
            if (fValue instanceof ICacheable)
                ((ICacheable) fValue).ICacheable_addedToCache(cache);
        }

        /**
         * Forwards the notification to the value if it is cacheable.
         */
        @Override
        public void ICacheable_removedFromCache(NotifyingCache cache)
        {
            if (fValue instanceof ICacheable)
                ((ICacheable) fValue).ICacheable_removedFromCache(cache);
        }
    }
}
