/*
 * Argument guards that throw IllegalArgumentException with the parameter name in the message and
 * otherwise return without effect.
 */
package com.dorratra.isengard.util.parameter;

/**
 * Argument checks that throw IllegalArgumentException naming the parameter.
 */
public final class CheckParameter {
    private CheckParameter() {
    }

    public static void notNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * Zero fails too: isPositive("size", 0) throws "size must be positive, not 0".
     */
    public static void isPositive(String name, int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive, not " + value);
        }
    }
}
