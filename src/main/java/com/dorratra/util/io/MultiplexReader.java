package com.dorratra.util.io;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Provide duplication of the underlying stream while reading it for
 * destructive reading. The duplicate becomes available once the reader has
 * been closed. Do not use for high volume streams as the whole content is
 * held in memory.
 */
public class MultiplexReader extends FilterReader {

    /** contents read from stream */
    private final CharArrayWriter fContents = new CharArrayWriter();

    /** original contents read from stream, set on close */
    private char[] fResults;

    /**
     * Reader which will duplicate its content for later consumption
     * 
     * @param input
     *            Reader to wrap
     */
    public MultiplexReader(Reader input) {
        super(input);
    }

    /**
     * Get a pass-through duplicate of the Reader content.
     * 
     * @return a Reader over the content read before close
     */
    public Reader getDuplicateReader() {
        // Call this only after close(). Before that fResults is null: with assertions off, the
        // assert does not stop the call and CharArrayReader fails on the null array.
        assert fResults != null;
        return new CharArrayReader(fResults);
    }

    /**
     * Close the Reader and cleanup internal state
     */
    public void close() throws IOException {
        try {
            super.close();
        }
        finally {
            // Only the first close takes the snapshot, so a second close cannot replace the
            // content with the emptied buffer. Because this runs in finally, the snapshot is taken
            // even if the wrapped reader throws on close.
            if (fResults == null) {
                fResults = fContents.toCharArray();
                fContents.reset();
            }
        }
    }

    /** {@inheritDoc} */
    public int read() throws IOException {
        int result = super.read();
        // End of stream (-1) is not recorded. Characters passed over by skip() go straight to the
        // wrapped reader and never appear in the duplicate.
        if (result >= 0) {
            fContents.write(result);
        }
        return result;
    }

    /** {@inheritDoc} */
    public int read(char cbuf[], int off, int len) throws IOException {
        int result = super.read(cbuf, off, len);
        // Records only the count actually read, for example 5 of a requested 10. A -1 return
        // records nothing.
        if (result >= 0) {
            fContents.write(cbuf, off, result);
        }
        return result;
    }

};
