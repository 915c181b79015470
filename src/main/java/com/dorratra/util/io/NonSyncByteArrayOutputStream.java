package com.dorratra.util.io;

import java.io.OutputStream;

/**
 * A growing in-memory output stream without synchronization, for use by a single thread.
 */
public class NonSyncByteArrayOutputStream extends OutputStream
{
    private byte[] fBuffer = new byte[256];
    private int fCount = 0;

    public void write(int b)
    {
        ensureCapacity(fCount + 1);
        fBuffer[fCount++] = (byte)b;
    }

    public void write(byte[] b, int off, int len)
    {
        // Grows before copying, so the copy always fits.
        ensureCapacity(fCount + len);
        FastArrayCopy.copy(b, off, fBuffer, fCount, len);
        fCount += len;
    }

    /**
     * A copy of the bytes written since creation or the last reset.
     */
    public byte[] toByteArray()
    {
        byte[] result = new byte[fCount];
        // Only the first fCount bytes; the rest of the buffer is spare capacity.
        FastArrayCopy.copy(fBuffer, 0, result, 0, fCount);
        return result;
    }

    /**
     * Discards the bytes written; the buffer is kept for reuse.
     */
    public void reset()
    {
        // Old bytes stay in the buffer but are overwritten by later writes and never returned.
        fCount = 0;
    }

    private void ensureCapacity(int capacity)
    {
        if (capacity > fBuffer.length)
        {
            // Doubles, or grows straight to the need if that is more. With 200 bytes in a 256-byte
            // buffer, a 600-byte write needs 800; doubling gives 512, so 800 is used.
            byte[] larger = new byte[Math.max(capacity, fBuffer.length * 2)];
            FastArrayCopy.copy(fBuffer, 0, larger, 0, fCount);
            fBuffer = larger;
        }
    }
}
