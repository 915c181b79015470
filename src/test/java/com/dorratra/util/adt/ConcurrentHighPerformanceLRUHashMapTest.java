package com.dorratra.util.adt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConcurrentHighPerformanceLRUHashMapTest {

    /** A URL stored once is found with an equal string built later, as the SQL name formatter looks it up. */
    @Test
    public void equalKeyFindsTheStoredValue() {
        ConcurrentHighPerformanceLRUHashMap<String, String> map = new ConcurrentHighPerformanceLRUHashMap<String, String>(16, 500);
        map.put("jdbc:db://host/sales", "sales");
        for (int i = 0; i < 10; i++) {
            // new String gives a distinct object each time, so the lookup must go by equals, not
            // identity, on every repeat.
            assertEquals("sales", map.get(new String("jdbc:db://host/sales")));
        }
    }
}
