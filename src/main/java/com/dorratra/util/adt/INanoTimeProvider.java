package com.dorratra.util.adt;

/**
 * Implementing this interface allows the get() call to return
 * the current time in nanoseconds rather than milliseconds.
 */
public interface INanoTimeProvider
{
    /**
     * Current time in nanoseconds.
     */
    public long getNanoTime();
}
