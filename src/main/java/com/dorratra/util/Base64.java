/*
 * encodeBytes may compress the source into memory and then writes standard Base64 text. decode
 * turns the text back into bytes, then chooses a decompressor by the leading bytes of that data
 * and never by its options argument.
 */
package com.dorratra.util;

import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;
import com.dorratra.util.io.StreamCopier;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base 64 text (without line breaks) for bytes, optionally compressed first.
 * <p>
 * Options: {@link #GZIP} compresses with GZIP, {@link #LZMA} with LZMA (in the .xz container);
 * 0 does not compress. Decoding recognizes either compression by its header, whatever options
 * it is given, so text from a sender with other options still decodes.
 */
public final class Base64
{
    /**
     * Option bits; combine them with |.
     */
    public static final int NO_OPTIONS = 0;
    public static final int GZIP = 2;
    public static final int LZMA = 64;

    /**
     * Leading bytes of a GZIP stream and of an .xz stream, which decode checks to detect
     * compression.
     */
    private static final byte[] kGzipMagic = { (byte)0x1f, (byte)0x8b };
    private static final byte[] kXzMagic = { (byte)0xfd, '7', 'z', 'X', 'Z', 0 };

    private Base64()
    {
    }

    public static String encodeBytes(byte[] source, int options)
    {
        byte[] bytes = source;
        // Either compression bit turns compression on, and LZMA wins when both are set: options 66
        // (64 | 2) gives an .xz stream.
        if ((options & (GZIP | LZMA)) != 0)
        {
            NonSyncByteArrayOutputStream compressed = new NonSyncByteArrayOutputStream();
            try
            {
                OutputStream out = ((options & LZMA) != 0)
                    ? (OutputStream)new XZOutputStream(compressed, new LZMA2Options())
                    : new GZIPOutputStream(compressed);
                out.write(source);
                // Closing finishes the compressed stream and writes its trailer, so toByteArray
                // must come after it.
                out.close();
            }
            catch (IOException e)
            {
                // Streams into memory do not fail.
                throw new UnexpectedExceptionError(e);
            }
            bytes = compressed.toByteArray();
        }
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text, int options) throws IOException
    {
        // Text that is not valid Base64 throws IllegalArgumentException here, before any
        // decompression.
        byte[] bytes = java.util.Base64.getDecoder().decode(text);
        InputStream in = null;
        if (startsWith(bytes, kGzipMagic))
        {
            in = new GZIPInputStream(new ByteArrayInputStream(bytes));
        }
        else if (startsWith(bytes, kXzMagic))
        {
            in = new XZInputStream(new ByteArrayInputStream(bytes));
        }
        if (in == null)
        {
            return bytes;
        }
        NonSyncByteArrayOutputStream result = new NonSyncByteArrayOutputStream();
        // Reads the decompressed stream to its end; a corrupt compressed body shows up here as an
        // IOException.
        StreamCopier.copy(in, result);
        in.close();
        return result.toByteArray();
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix)
    {
        // An array shorter than the header cannot match it, so empty or tiny input comes back as
        // plain decoded bytes.
        if (bytes.length < prefix.length)
        {
            return false;
        }
        for (int i = 0; i < prefix.length; i++)
        {
            if (bytes[i] != prefix[i])
            {
                return false;
            }
        }
        return true;
    }
}
