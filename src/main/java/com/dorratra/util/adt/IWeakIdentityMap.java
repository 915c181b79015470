package com.dorratra.util.adt;

/**
 * This map uses weak identity based keys, meaning that the == comparator is used for comparison,
 * but when there are no strong references left for the key, the weak reference will drop the
 * key and remove it when the next put() or get() operation is called.
 *
 */
public interface IWeakIdentityMap
{
    /**
     * Put a new entry into the weak identity map using the identity comparison.
     * Removes any cleared entries from the map before putting the data in..
     *
     * @param obj the weak identity key to do the comparison.
     * @param ref the data to store in the map for this cacheKey.
     * @return the previous data for this key, if there was collision.
     */
    public Object putWeak(Object obj, Object ref);

    /**
     * Looks up data by key identity (==), not by equals.
     */
    public Object getWeak(Object obj);

    /**
     * Removes the entry whose key is the same instance as obj.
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
