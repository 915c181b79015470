/*
 * Puts three distinct keys into a map from the no-argument constructor and into one from the
 * eight-argument constructor, then checks that both still hold all three.
 */
package com.dorratra.util.adt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConcurrentLRUHashMapTest {

    /** A map built without a size keeps every distinct key put into it. */
    @Test
    public void mapWithoutSizeKeepsEveryKey() {
        ConcurrentLRUHashMap<String, String> plain = new ConcurrentLRUHashMap<String, String>();
        ConcurrentLRUHashMap<String, String> tuned = new ConcurrentLRUHashMap<String, String>(null, null, false, 750, 75, 0.75f, 15000, 8);
        for (int i = 0; i < 3; i++) {
            plain.put("key" + i, "value" + i);
            tuned.put("key" + i, "value" + i);
        }

        assertEquals(3, plain.size());
        assertEquals(3, tuned.size());
        // Only the plain map's lookup is checked; the tuned map is checked by size alone.
        assertEquals("value0", plain.get("key0"));
    }
}
