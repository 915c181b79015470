/*
 * Static helper for byte-range copies, used by the growing byte stream to enlarge and snapshot its
 * buffer.
 */
package com.dorratra.util.io;

/**
 * Copies byte ranges between arrays.
 */
public final class FastArrayCopy
{
    private FastArrayCopy()
    {
    }

    public static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length)
    {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }
}
