package com.dorratra.util.adt;

/**
 * This map uses WeakCacheKeys to map objects that we want to use.
 * A WeakCacheKey is a weak reference to an object along with
 * its has Code.
 */
public interface IWeakMap
{
    /**
     * Put a new entry into the weak identity dataMap using the equals() comparison.
     * Removes any cleared entries from the dataMap before putting the data in..
     *
     * @param obj the weak identity cacheKey to do the comparison.
     * @param ref the data to store in the dataMap for this cacheKey.
     * @return the previous data for this SharedWeakKey, if there was collision.
     */
    public Object putWeak(Object obj, Object ref);

    /**
     * Uses this cacheKey to look up the data
     * in the dataMap, then from the WeakRefKey lookup the actual data
     * and return it.
     *
     * @param obj the cacheKey to look for
     * @return the data stored under a weakRefKey and is returned. Null if nothing is found.
     */
    public Object getWeak(Object obj);

    /**
     * Removes the entry stored for the specified key.
     *
     * @param obj the key to remove.
     * @return the data that was stored for this key.
     */
    public Object removeWeak(Object obj);

    /**
     * Checks to see if the WeakMap contains a data for a specified key.
     * Note that due to the nature of weak references, there's a chance
     * that the data was cleared by the Garbage Collector.
     * @param obj the key to look for.
     * @return true if there is a non-null data in the dataMap for the key specified.
     */
    public boolean containsWeakKey(Object obj);

}
