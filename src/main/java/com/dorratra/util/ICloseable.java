package com.dorratra.util;

/**
 * Something that holds on to a resource or a registration until it is closed.
 */
public interface ICloseable {
    /**
     * Gives up the resource or registration the object holds.
     */
    public void close();
}
