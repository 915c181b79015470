package com.dorratra.util.adt;

import java.util.Map;

/**
 * Read access to a set of named string values.
 */
public interface IStringDictionaryReader {

    /**
     * The value of the name, or null.
     */
    public String getValue(String name);

    /**
     * A new map of all names to their values.
     */
    public Map newMap();
}
