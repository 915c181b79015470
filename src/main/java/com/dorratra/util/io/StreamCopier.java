package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another.
 */
public final class StreamCopier
{
    private static final int kBufferSize = 8192;

    private StreamCopier()
    {
    }

    /**
     * Copies everything up to the end of the input; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[kBufferSize];
        int read;
        // Only -1 ends the loop; each pass writes just the count read, which may be less than the
        // buffer.
        while ((read = in.read(buffer, 0, buffer.length)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }
}
