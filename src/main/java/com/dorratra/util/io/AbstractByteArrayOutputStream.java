package com.dorratra.util.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for in-memory output streams whose contents can be measured, cleared, patched in place and
 * copied out. rewriteInt allows a length or count field to be written first as a placeholder and
 * filled in once the following data is known.
 */
public abstract class AbstractByteArrayOutputStream extends OutputStream
{
    /** 
     * Returns the number of bytes currently in the output byte array.
     */
    public abstract int size();

    /** 
     * Reset the output byte array by removing all of the contents and 
     * reset the size of the output byte array to 0, so that the returned result
     * can be used to overwrite values previously written.
     */
     public abstract void reset();

    /** 
     * Overwrite the current 4-byte integer (int) that is in the output byte
     * array buffer, starting at the given offset value.  
     * 
     * The parameter 'currentOffset' must be between 0 and 'size()' minus 4, 
     * otherwise the result will be undefined.
     *
     * @param currentOffset represents the absolute offset from 0 (zero) to 
     * 'size()' minus 4, and treats the offset 0 as the first byte of data.
     * @param newValue represents the value of the new integer value that you
     * wish to overwrite at the given offset.
     * @throws IOException if an I/O error occurs .
     */
    public abstract void rewriteInt(int currentOffset, int newValue) throws IOException;

    
    /** 
     * This method writes the entire contents of the byte array 
     * to the indicated stream writer.
     *
     * @param data represents the stream writer to write to.
     * @throws IOException if an I/O error occurs to the stream writer.
     */
    abstract public int writeTo(DataOutput data) throws IOException;
}
