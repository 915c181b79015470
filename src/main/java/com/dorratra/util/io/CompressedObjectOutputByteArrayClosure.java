package com.dorratra.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP stream tied to its owning CompressedObjectOutputByteArray.
 */
final class CompressedObjectOutputByteArrayClosure extends GZIPOutputStream
{

    final CompressedObjectOutputByteArray owner;

    // We set the compression level to fastest speed with least compression.
    CompressedObjectOutputByteArrayClosure(CompressedObjectOutputByteArray owner, OutputStream out) throws IOException {
        super(out);
        this.owner = owner;
        // The level is set right after construction, before any data reaches the deflater, so all
        // output uses BEST_SPEED.
        super.def.setLevel(Deflater.BEST_SPEED);
    }
}
