package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * <p>
 * Handles deviations from the standard Java Character Encoding values for 
 * unicode.
 * </p>
 * <p>
 * Older Java runtimes used UTF8 as a name for the UTF-8 Character Encoding,
 * newer ones use UTF-8. This code tries UTF-8 first and falls back to UTF8.
 * </p>
 */
public class ExtendedCharacterEncoding
{
    private ExtendedCharacterEncoding() {
        // Prevent instantiation
    }

    /** 
     * This method returns a newly allocated OutputStreamWriter for the given
     * output stream. 
     *
     * @throws IOException on error
     */
    public static OutputStreamWriter getUTF8OutputStreamWriter(OutputStream outputStream)
        throws IOException
    {
        // A null stream is rejected here, before any encoding name is tried.
        if (outputStream == null) {
            throw new NullPointerException();
        }

        OutputStreamWriter osw;
        try {
            // Any failure with the hyphenated name falls back to "UTF8"; if both fail, an
            // IOException is thrown carrying only the second message.
            osw = new OutputStreamWriter(outputStream, "UTF-8");
        }
        catch (Throwable t) {
            try {
                // Fall back to the encoding name without a hyphen.
                osw = new OutputStreamWriter(outputStream, "UTF8");
            }
            catch (Throwable anotherT) {
                throw new IOException(anotherT.getMessage());
            }
        }
        return osw;
    }

    /** 
     * This method returns a newly allocated InputStreamReader for the given
     * input stream. 
     *
     * @throws IOException on error
     */
    public static InputStreamReader getUTF8InputStreamReader(InputStream inputStream)
        throws IOException
    {
        // A null stream is rejected here, before any encoding name is tried.
        if (inputStream == null) {
            throw new NullPointerException();
        }

        InputStreamReader isr;
        try {
            isr = new InputStreamReader(inputStream, "UTF-8");
        }
        catch (Throwable t) {
            try {
                // Fall back to the encoding name without a hyphen.
                isr = new InputStreamReader(inputStream, "UTF8");
            }
            catch (Throwable anotherT) {
                throw new IOException(anotherT.getMessage());
            }
        }

        return isr;
    }

    /** 
     * This method returns a newly allocated byte array with the indicated
     * String argument converted into UTF-8 byte format.
     *
     * @throws IOException on error
     */
    public static byte[] getUTF8Bytes(String aString)
        throws IOException
    {
        byte[] result;
        try {
            // A null string ends in IOException, not NullPointerException, because the Throwable
            // is caught and the fallback fails too.
            result = aString.getBytes("UTF-8");
        }
        catch (Throwable t) {
            try {
                // Fall back to the encoding name without a hyphen.
                result = aString.getBytes("UTF8");
            }
            catch (Throwable anotherT) {
                throw new IOException(anotherT.getMessage());
            }
        }
        return result;
    }

    /** 
     * This method returns a newly allocated String that is formed from the 
     * given byte array buffer in UTF-8 byte format.
     *
     * @throws IOException on error
     */
    public static String getUTF8String(byte[] aBuffer)
        throws IOException
    {
        String result;
        try {
            // A null array is reported as an IOException through the same fallback path.
            result = new String(aBuffer, "UTF-8");
        }
        catch (Throwable t) {
            try {
                // Fall back to the encoding name without a hyphen.
                result = new String(aBuffer, "UTF8");
            }
            catch (Throwable anotherT) {
                throw new IOException(anotherT.getMessage());
            }
        }
        return result;
    }
}
