/*
 * Keeps one registry of IBlameStackAnnotator objects for the whole process, keyed by Integer in a
 * static concurrent map. Callers fill it with registerBlameStackAnnotator and read it with
 * getBlameStackAnnotator.
 */
package com.dorratra.introscope.agent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

public class BlameStackAnnotationHelper {

    private static final ConcurrentHashMap KBlameStackAnnoatorsMap = new ConcurrentHashMap();
    /**
     * Any Integer with an equal value reaches the same entry, because the map matches keys by
     * equals rather than by identity.
     */
    public static final Integer kDefaultBackendBlameStackAnnotator = new Integer(1);
    public static final Integer kRegularBackendBlameStackAnnotator = new Integer(2);

    private BlameStackAnnotationHelper() {
    }

    public static void deRegisterBlameStackAnnotator(Integer key) {
        KBlameStackAnnoatorsMap.remove(key);
    }

    public static void registerBlameStackAnnotator(Integer key, IBlameStackAnnotator blameStackAnnotator) {
        KBlameStackAnnoatorsMap.put(key, blameStackAnnotator);
    }

    /**
     * Returns null when nothing is registered under the key.
     */
    public static IBlameStackAnnotator getBlameStackAnnotator(Integer key) {
        IBlameStackAnnotator result = (IBlameStackAnnotator) KBlameStackAnnoatorsMap.get(key);
        return result;
    }
}
