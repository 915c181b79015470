package com.dorratra.util.adt;

import java.util.Collection;
import java.util.HashMap;

/**
 * A map keyed by int. Not synchronized.
 */
public class IntHashMap {
    private final HashMap fMap;

    public IntHashMap(int initialCapacity, float loadFactor) {
        fMap = new HashMap(initialCapacity, loadFactor);
    }

    /**
     * Returns the value the key had before, or null.
     */
    public Object put(int key, Object value) {
        // Keys are boxed, and Integer.valueOf shares instances only for small values, so a large
        // key allocates on each call.
        return fMap.put(Integer.valueOf(key), value);
    }

    public Object get(int key) {
        return fMap.get(Integer.valueOf(key));
    }

    public Object remove(int key) {
        return fMap.remove(Integer.valueOf(key));
    }

    public int size() {
        return fMap.size();
    }

    public Collection values() {
        // The result is a live view, so removing from it removes the entry.
        return fMap.values();
    }
}
