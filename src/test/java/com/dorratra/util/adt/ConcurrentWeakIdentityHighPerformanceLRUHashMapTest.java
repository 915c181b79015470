package com.dorratra.util.adt;

import static org.junit.Assert.assertEquals;

import java.lang.ref.Reference;
import java.util.Map;

import org.junit.Test;

public class ConcurrentWeakIdentityHighPerformanceLRUHashMapTest {

    /** A key with its own hashCode, as a connection or socket may have. */
    private static final class Key {
        public int hashCode() {
            // Never equal to the identity hash of the same object.
            return System.identityHashCode(this) + 1;
        }
    }

    /** On a map without a feedback channel, removeStaleKeys drops the entry of a collected key. */
    @Test
    public void removeStaleKeysDropsCollectedKeys() {
        ConcurrentWeakIdentityHighPerformanceLRUHashMap<Key, String> map = new ConcurrentWeakIdentityHighPerformanceLRUHashMap<Key, String>(16, 300);
        map.putWeak(new Key(), "jdbc:db://host/sales");
        // Entry keys are References; enqueuing one by hand marks it stale for removeStaleKeys
        // without waiting on the garbage collector.
        map.iterateThrougEntries(new ICappedMap.IOperateOnEntry() {
            public void doOnEntry(Map.Entry entry) {
                ((Reference) entry.getKey()).enqueue();
            }
        });
        map.removeStaleKeys();
        // The stale entry is gone, not just hidden.
        assertEquals(0, map.size());
    }
}
