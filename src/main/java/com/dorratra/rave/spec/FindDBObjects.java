package com.dorratra.rave.spec;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one registered map of DB objects per class and hands out the
 * stored instance for a key, storing the given object if none exists yet.
 */
public class FindDBObjects {

    /**
     * Holds one map per class, keyed by Class; it only exists after init has run.
     */
    private static Map dbObjectClazMap;
    private static Boolean dbAvailable = null;  // unknown, false or else true

    /**
     * Must run before any lookup; once a lookup has fixed the state to false, calling init throws
     * instead of enabling it.
     */
    public static final synchronized void init() {
        if (dbAvailable != null) {
            throw new RuntimeException("DB initialized too late! Unchecked objects served!");
        }
        dbObjectClazMap = new HashMap();
        dbAvailable = Boolean.TRUE;
    }

    /**
     * Call after DB is initialized
     */
    private static final boolean dbAvailable() {
        // A first lookup before init fixes the state to false for good, so later lookups return
        // null.
        if (dbAvailable == null) {
            dbAvailable = Boolean.FALSE;
        }
        return dbAvailable.booleanValue();
    }

    public static final synchronized void registerDBObjectClazMap(Class claz,
            Map map) {
        dbObjectClazMap.put(claz, map);
    }

    /**
     * Returns the instance already stored under key, or stores obj and returns it; returns null
     * when init never ran.
     */
    public static final Object getDBObject(Comparable key, Class objectClass,
            Object obj) {
        Map clazMap = null;
        synchronized (FindDBObjects.class) {
            if (!dbAvailable()) {
                return null;
            }
            clazMap = (Map) dbObjectClazMap.get(objectClass);
            if (clazMap == null) {
                // Every class looked up must first be registered through registerDBObjectClazMap.
                throw new RuntimeException("Attempt to lookup a non-registered map! ["
                        + objectClass.getName() + "]");
            }
        }
        // Locks the class's own map, so lookups for different classes do not block each other.
        synchronized (clazMap) {
            Object oldObj = clazMap.get(key);
            if (oldObj == null) {
                clazMap.put(key, obj);
                return obj;
            }
            return oldObj;
        }
    }
}
