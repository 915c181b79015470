package com.dorratra.util.obfuscation;

import java.util.Random;

/**
 * Masks bytes with a key stream drawn from java.util.Random seeded with the key. This keeps
 * stored values from being read at a glance; it is not strong encryption.
 */
public class SimpleEncryptor implements IStatefulByteTransformer
{
    private final Random fKeyStream;

    public SimpleEncryptor(int key)
    {
        // Random's sequence for a seed is fixed by its specification, so the same key gives the
        // same stream on any JVM.
        fKeyStream = new Random(key);
    }

    public byte transform(byte b)
    {
        // nextInt(256) gives 0 to 255; XOR with the same value twice restores the byte.
        return (byte)(b ^ fKeyStream.nextInt(256));
    }

    public void transformInPlace(byte[] bytes, int offset, int length)
    {
        for (int i = offset; i < offset + length; i++)
        {
            bytes[i] = transform(bytes[i]);
        }
    }

    public void transformInPlace(byte[] bytes)
    {
        transformInPlace(bytes, 0, bytes.length);
    }
}
