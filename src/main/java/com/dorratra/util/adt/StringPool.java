package com.dorratra.util.adt;

/**
 * Shares one instance among equal strings.
 */
public final class StringPool {

    private StringPool() {
    }

    /**
     * The shared instance equal to the string; null for null.
     */
    public static String getPooled(String s) {
        // String.intern is used, so pooled strings live in the JVM's own pool.
        return s == null ? null : s.intern();
    }
}
