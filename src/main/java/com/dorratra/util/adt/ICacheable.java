package com.dorratra.util.adt;

/**
 * A value that wants to know when a NotifyingCache takes it in or lets it go.
 */
public interface ICacheable {

    /**
     * NotifyingCache.put calls this after storing the value, while it holds the cache's lock.
     */
    public void ICacheable_addedToCache(NotifyingCache cache);

    public void ICacheable_removedFromCache(NotifyingCache cache);
}
