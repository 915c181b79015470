package com.dorratra.util.adt;

/**
 * A key and the value found for it.
 */
public final class KeyValueWrapper {

    private final Object fKey;
    private final Object fValue;

    /**
     * The references are kept as given, and either may be null.
     */
    public KeyValueWrapper(Object key, Object value) {
        fKey = key;
        fValue = value;
    }

    public Object getKey() {
        return fKey;
    }

    public Object getValue() {
        return fValue;
    }
}
