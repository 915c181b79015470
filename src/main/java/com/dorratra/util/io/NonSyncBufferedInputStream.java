package com.dorratra.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream without synchronization, for use by a single thread, that reads the rest of
 * its input in one call.
 */
public class NonSyncBufferedInputStream extends FilterInputStream
{
    public NonSyncBufferedInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Reads the rest of the stream and returns it.
     */
    public byte[] readAvailable() throws IOException
    {
        // Blocks until the end of the stream and holds all the rest in memory; the stream is left
        // open.
        NonSyncByteArrayOutputStream result = new NonSyncByteArrayOutputStream();
        StreamCopier.copy(this, result);
        return result.toByteArray();
    }
}
