package com.dorratra.util.obfuscation;

/**
 * Undoes a SimpleEncryptor with the same key, given the bytes in the same order: masking with the
 * same key stream again restores them.
 */
public class SimpleDecryptor extends SimpleEncryptor
{
    /**
     * Works only on a fresh instance fed the bytes from the start, as the encryptor was.
     */
    public SimpleDecryptor(int key)
    {
        super(key);
    }
}
