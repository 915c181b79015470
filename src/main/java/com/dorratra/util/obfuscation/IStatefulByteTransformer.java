package com.dorratra.util.obfuscation;

/**
 * Transforms a sequence of bytes one after the other; the result for a byte depends on the bytes
 * transformed before it.
 */
public interface IStatefulByteTransformer
{
    public byte transform(byte b);

    /**
     * Both sides must see the same bytes in the same order, since each result depends on what came
     * before.
     */
    public void transformInPlace(byte[] bytes, int offset, int length);
}
