package com.dorratra.util.adt;

/**
 * A Cache that tells its ICacheable values when they are added and removed.
 */
public class NotifyingCache extends Cache {

    public NotifyingCache(int maxSize) {
        super(maxSize);
    }

    public synchronized void put(Object key, Object value) {
        super.put(key, value);
        // The value is told after super.put and inside the lock, so the callback finds it already
        // stored.
        if (value instanceof ICacheable) {
            ((ICacheable) value).ICacheable_addedToCache(this);
        }
    }

    protected void objectRemoved(Object value) {
        if (value instanceof ICacheable) {
            ((ICacheable) value).ICacheable_removedFromCache(this);
        }
    }
}
