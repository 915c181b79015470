package com.dorratra.util.io;

import com.dorratra.util.obfuscation.IStatefulByteTransformer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Each byte passes through the stateful transformer in write order, so writes must stay sequential
 * and must not be reordered.
 */
public final class EncryptOutputStream extends FilterOutputStream
{

    private final IStatefulByteTransformer fEncryptor;
    private byte[] fTempOutBuffer;

    /**
     * Creates a new OutputStream filters the data written to it using the specified encryption algorithm
     * and then writes data to the original OutputStream.
     * @param o the OutputStream that we write to
     * @param encryptor the encryption algorithm that will be used
     */
    public EncryptOutputStream(final OutputStream o, final IStatefulByteTransformer encryptor) {
        super(o);
        fEncryptor = encryptor;
        // A 32768-byte scratch buffer is reused for chunks so the caller's array is never
        // modified.
        fTempOutBuffer = new byte[32768];
    }

    public final void write(final int b) throws IOException{
        out.write(fEncryptor.transform((byte)b));
    }
    
    public void write(byte b[]) throws IOException {
        this.write(b, 0, b.length);
    }    
    
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // Chunks larger than the scratch buffer are transformed and written one byte at a time;
        // the transformer state advances the same way on both paths.
        if(len > fTempOutBuffer.length) {
            int offset = off;
            for(int n = 0; n < len; n++) {
                out.write(fEncryptor.transform(b[offset++]));
            }
            return;
        }
        FastArrayCopy.copy(b, off, fTempOutBuffer, 0, len);
        fEncryptor.transformInPlace(fTempOutBuffer, 0, len);
        out.write(fTempOutBuffer, 0, len);
    }
}
