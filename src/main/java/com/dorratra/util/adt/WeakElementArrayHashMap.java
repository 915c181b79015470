package com.dorratra.util.adt;

import java.util.WeakHashMap;

/**
 * A hash map that holds its keys weakly, so an entry goes once nothing else refers to its key.
 * Not synchronized.
 */
public class WeakElementArrayHashMap extends WeakHashMap {

    public WeakElementArrayHashMap(int initialCapacity, float loadFactor) {
        // Values are held strongly, so a value that refers to its own key keeps the entry alive.
        super(initialCapacity, loadFactor);
    }
}
