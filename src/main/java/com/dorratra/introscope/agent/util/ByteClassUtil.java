package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteClassUtil
{
    public static final int CLASS_MAGIC = 0xcafebabe;
    
    private static char kDotSeparator = '.';
    private static char kJarSeparator = '/';
    private static String kClassExtension = ".class"; //$NON-NLS-1$
    
    /**
     * gets specified class's bytes
     * @param c  class
     * @param classFileSizeLimit maximum number of 2048-byte blocks to read
     * @param feedback  feedback channel
     * @return byte array, returns null if byte array was greater than allowed size.
     * @throws IOException if class cannot be converted into an input stream.
     */
    public static byte[] getBytesForClass(Class c, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException
    {
        feedback.debug(new StringBuffer().append("getting bytes for class -").append(c.getName()).toString()); //$NON-NLS-1$
        InputStream is = null;
        ClassLoader cl = c.getClassLoader();
        // A null loader means the bootstrap loader, which cannot be asked for resources here, so
        // the system loader is tried instead.
        if( cl == null )
        {
            return getBytesForClassUsingClass(c, classFileSizeLimit, feedback);
        }
        // Resource path form: java.lang.String becomes java/lang/String.class.
        String path = new StringBuffer().append(c.getName().replace(kDotSeparator,kJarSeparator)).append(kClassExtension).toString();
        feedback.debug(new StringBuffer().append("searching for path -").append(path).toString()); //$NON-NLS-1$
        try
        {
            is = cl.getResourceAsStream(path);
            if( is == null )
            {
                throw new IOException("input stream null"); //$NON-NLS-1$
            }
            return getBytesForClass(is, classFileSizeLimit, feedback);
        }
        finally
        {
            try
            {
                // If is is still null, the NullPointerException is swallowed, so the IOException
                // from the try reaches the caller.
                is.close();
            }
            catch( Exception e )
            {
            }
        }
    }
    
    /**
     * gets specified class's bytes
     * @param cl  class loader
     * @param c  class name
     * @param classFileSizeLimit maximum number of 2048-byte blocks to read
     * @param feedback  feedback channel
     * @return byte array, returns null if byte array was greater than allowed size.
     * @throws IOException if class cannot be converted into an input stream.
     */
    public static byte[] getBytesForClass(ClassLoader cl, String c, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException
    {
        feedback.debug(new StringBuffer().append("getting bytes for class -").append(c).toString()); //$NON-NLS-1$
        InputStream is = null;
        if( cl == null )
        {
            // no loader given; default to system loader
            cl = ClassLoader.getSystemClassLoader();
        }
        String path = new StringBuffer().append(c.replace(kDotSeparator,kJarSeparator)).append(kClassExtension).toString();
        feedback.debug(new StringBuffer().append("searching for path -").append(path).toString()); //$NON-NLS-1$
        try
        {
            is = cl.getResourceAsStream(path);
            if( is == null )
            {
                throw new IOException("input stream null"); //$NON-NLS-1$
            }
            return getBytesForClass(is, classFileSizeLimit, feedback);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch( Exception e )
            {
            }
        }
    }
    
    /**
     * gets specified class's bytes
     * @param c  class
     * @param classFileSizeLimit maximum number of 2048-byte blocks to read
     * @param feedback  feedback channel
     * @return byte array, returns null if byte array was greater than allowed size.
     * @throws IOException if class cannot be converted into an input stream.
     */
    public static byte[] getBytesForClassUsingClass(Class c, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException
    {
        feedback.debug(new StringBuffer().append("getting bytes for class -").append(c.getName()).toString()); //$NON-NLS-1$
        InputStream is = null;
        // Always uses the system loader, whatever loader defined c.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        String path = new StringBuffer().append(c.getName().replace(kDotSeparator,kJarSeparator)).append(kClassExtension).toString();
        feedback.debug(new StringBuffer().append("searching for path -").append(path).toString()); //$NON-NLS-1$
        try
        {
            is = cl.getResourceAsStream(path);
            if( is == null )
            {
                throw new IOException("input stream null"); //$NON-NLS-1$
            }
            return getBytesForClass(is, classFileSizeLimit, feedback);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch( Exception e )
            {
            }
        }
    }
    
    /**
     * converts the byte array into integer
     * @param b byte array
     * @param offset offset
     * @return int
     */
    public static int byteArrayToInt(byte b[], int offset)
    {
        int value = 0;
        // Big-endian: bytes CA FE BA BE give 0xCAFEBABE, the same value as CLASS_MAGIC. Needs
        // offset+3 < b.length.
        for( int i = 0; i < 4; i++ )
        {
            int shift = (4 - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    private static byte[] getBytesForClass(InputStream is, int classFileSizeLimit, IModuleFeedbackChannel feedback) throws IOException
    {
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            byte byteArray[] = new byte[2048];
            int counter = 0;
            int len = is.read(byteArray);
            // A read of 0 also ends the loop, so a stream that returns 0 before its end yields
            // truncated bytes.
            while( len > 0 )
            {
                // The check runs before each write, so up to classFileSizeLimit + 1 blocks are
                // accepted. A limit of 0 still allows one 2048-byte read; a 3000-byte class then
                // returns null.
                if( counter > classFileSizeLimit )
                {
                    // limit/512 counts 2048-byte blocks as MB, because 512 × 2048 = 1,048,576. A
                    // limit of 1024 is reported as 2MB.
                    feedback.debug(new StringBuffer().append("Cannot read Class File bigger than configured size - ").append(classFileSizeLimit/512).append("MB").toString());//$NON-NLS-1$//$NON-NLS-2$  
                    return null;
                }
                baos.write(byteArray, 0, len);
                len = is.read(byteArray);
                counter++;
            }
        }
        finally
        {
            try
            {
                // The stream is closed here and again by the caller's finally; the empty catch
                // absorbs any failure from either close.
                is.close();
            }
            catch( Exception e )
            {
            }
        }
        byte[] b = baos.toByteArray();
        feedback.debug(new StringBuffer().append("returning byte array of length ->").append(b.length).toString()); //$NON-NLS-1$
        return b;
    }
}
