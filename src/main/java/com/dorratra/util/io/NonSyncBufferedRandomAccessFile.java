package com.dorratra.util.io;

import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * This is an implementation of a class that contains a lot of replicated code
 * from <code>RandomAccessFile</code> but that has two extra benefits: 1) All
 * methods are non-synchronized 2) All methods are buffered
 * 
 * Because of this the class is not thread safe; callers sharing an instance
 * must synchronize access themselves.
 * 
 * Some methods in this class may not function as they would in
 * <code>RandomAccessFile</code>. In particular, this class maintains a second
 * buffer for writes that is separate from the read buffer. Thus you should
 * avoid mixing reads and writes on the class except when it is known that the
 * contents being read have not been or will not be modified by a write.
 * 
 * The read buffer serves reads close to each other from memory, while the
 * write buffer batches writes to minimize the number of writes to disk.
 * 
 */
public class NonSyncBufferedRandomAccessFile implements DataOutput, DataInput {

    /** Amount to buffer during a read */
    private static int kReadBufferSize = 1024 * 16;
    /** Amount to buffer during a write */
    private static int kWriteBufferSize = 1024 * 128;

    /** The underlying file */
    private RandomAccessFile fFile;

    /** The current position in the file */
    private long fPos;

    /** The position in the file of the very first byte in the read buffer */
    private long fReadBufferPosition;

    /** the position one past the last byte in the read buffer */
    private long fReadBufferEndPosition;

    /** the read buffer for the file */
    private byte[] fReadBuffer;

    /** the amount of data written in the write buffer */
    private int fWriteBufferLength;

    /** The write cache buffer for the file */
    private byte[] fWriteBuffer;

    /**
     * Adapter that encodes DataOutput values and routes the bytes back through this class's
     * buffered write methods.
     */
    private DataOutput fDataOut;

    /**
     * Adapter that decodes DataInput values from bytes obtained through this class's buffered read
     * methods.
     */
    private DataInput fDataIn;

    /***************************************************************************
     * Constructor for NonSyncBufferedRandomAccessFile
     * 
     * @param file
     *            <code>File</code> to make a non-thread safe buffered
     *            RandomAccessFile to.
     * @param mode
     *            a <code>Strig</code> indicating the mode associated with the
     *            file.
     * @throws FileNotFoundException
     */
    public NonSyncBufferedRandomAccessFile(File file, String mode)
            throws FileNotFoundException {
        // The buffers are allocated before the file is opened, so they exist even though opening
        // may throw.
        initialize();
        fFile = new RandomAccessFile(file, mode);
    }

    /***************************************************************************
     * Constructor for NonSyncBufferedRandomAccessFile
     * 
     * @param name
     *            the name of the file
     * @param mode
     *            the access mode, as for <code>RandomAccessFile</code>.
     * @throws FileNotFoundException
     */
    public NonSyncBufferedRandomAccessFile(String name, String mode)
            throws FileNotFoundException {
        initialize();
        fFile = new RandomAccessFile(name, mode);
    }

    /**
     * @return the size of the read buffer - whch is the size of the internal
     *         buffer that is allocated to read for the file into this object.
     */
    public int getBufferSize() {
        // This is the size of the read buffer only. The write buffer size is separate and can be
        // changed with setWriteBufferSize.
        return kReadBufferSize;
    }

    /**
     * Initialize the buffer on the class
     */
    private void initialize() {
        fReadBuffer = new byte[kReadBufferSize];
        fReadBufferPosition = 0;
        fReadBufferEndPosition = 0;
        fWriteBuffer = new byte[kWriteBufferSize];
        fWriteBufferLength = 0;
        fDataOut = new LocalDataOutput();
        fDataIn = new LocalDataInput();
    }

    /**
     * Resize the write buffer. This buffer will not contain any data.
     * 
     * @param size
     *            is the new size of the write buffer. Note the contents in the
     *            write buffer will be lost so be sure to call flushWriteCache()
     *            if there is anything there that is wanted.
     */
    public void setWriteBufferSize(int size) {
        // Pending bytes are dropped, but fPos has already moved past them, so they are never
        // written. Call flushWriteCache() first.
        fWriteBuffer = new byte[size];
        fWriteBufferLength = 0;
    }

    /***************************************************************************
     * Read from this file directly from the disk without searching or altering
     * the buffer. This is a private helper method
     */
    private int readFromDisk(byte[] b, int off, int len) throws IOException {
        // The file's own pointer can differ from fPos, for example after a buffered write, so seek
        // before every direct read.
        fFile.seek(fPos);
        int num = fFile.read(b, off, len);
        if (num > 0) {
            fPos += num;
        }
        return num;
    }

    /***************************************************************************
     * Read from this buffer returning the data to the caller.
     * 
     * @param b
     *            is the <code>byte[]</code> array to store the data local to
     *            the caller.
     * @param offset
     *            is the index in <code>b</code> at which to store the data.
     * @param len
     *            is the number of bytes to read.
     */
    private int fillFromBuffer(byte[] b, int offset, int len) {
        // The caller must ensure that fPos lies inside the read buffer and that len bytes remain
        // in it from that point.
        int index = (int) (fPos - fReadBufferPosition);

        FastArrayCopy.copy(fReadBuffer, index, b, offset, len);

        fPos += len;
        return len;
    }

    /***************************************************************************
     * Examines the buffer to determine if it should be used directly to fill a
     * user read or whether it must read from disk.
     * 
     * @param b
     *            is the <code>byte[]</code> array to store the data local to
     *            the caller.
     * @param off
     *            is the index in <code>b</code> at which to store the data.
     * @param len
     *            is the number of bytes to read.
     * @return int number of bytes read or 0 on failure to read.
     */
    private int attemptFillFromBuffer(byte[] b, int off, int len) {
        // We can only read from the buffer this was correctly positioned with
        // data
        if (fPos < fReadBufferPosition || fPos >= fReadBufferEndPosition) {
            // A return of 0 means "not served from the buffer". Callers then go to disk, so 0 here
            // never means end of file.
            return 0;
        }
        // we should only read what we can from the buffer
        int numToRead = Math.min(len, (int) (fReadBufferEndPosition - fPos));

        return fillFromBuffer(b, off, numToRead);
    }

    /***************************************************************************
     * This is a helper method to refill the buffer and then perform a read
     * from it.
     * 
     * @param b
     *            is the <code>byte[]</code> array to store the data local to
     *            the caller.
     * @param off
     *            is the index in <code>b</code> at which to store the data.
     * @param len
     *            is the number of bytes to read.
     */
    private int fillBufferAndRead(byte[] b, int off, int len)
            throws IOException {
        fFile.seek(fPos);

        // Mark the buffer as empty at fPos before reading, so a read that throws leaves no stale
        // range marked valid.
        fReadBufferPosition = fPos;
        fReadBufferEndPosition = fPos;
        int num = fFile.read(fReadBuffer, 0, fReadBuffer.length);
        // At end of file the buffer is marked empty and -1 is passed back to the caller.
        if (num < 0) {
            // reset the position to being empty
            fReadBufferPosition = 0;
            fReadBufferEndPosition = 0;
            return num;
        }
        else {
            fReadBufferEndPosition = fReadBufferPosition + num;
            // The whole buffer is filled, but only up to len bytes are handed to the caller. The
            // rest serves later reads.
            num = Math.min(num, len);
        }
        System.arraycopy(fReadBuffer, 0, b, off, num);

        fPos += num;
        return num;
    }

    /** Temporary buffer to use in <code>read()</code> instead of allocating one */
    private byte[] fTempBuffer = new byte[1];

    /**
     * Read a <code>byte</code> of data from this random access file. This
     * method blocks if no input is yet available.
     * 
     * @return <code>int</code> byte read or <code>-1</code> if at the end of the
     *         file
     * @throws IOException
     *             on an I/O problem
     */
    public final int read() throws IOException {
        // Pending writes must reach disk first, or reading from disk would return the older bytes
        // at those positions.
        flushWriteCache();
        // See if we can read from the buffer
        if ((fPos >= fReadBufferPosition) && (fPos < fReadBufferEndPosition)) {
            // all output is from the buffer
            int value = fReadBuffer[(int) (fPos - fReadBufferPosition)] & 0xff;
            fPos++;
            return value;
        }
        else {
            // all data must be obtained from disk
            final int value = fillBufferAndRead(fTempBuffer, 0, 1);
            if (value < 0) {
                return -1;
            }
            else {
                // cast it to positive int by masking with 0xff
                return fTempBuffer[0] & 0xff;
            }
        }
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Sets the length of this file.
     * 
     * <p>If the present length of the file as returned by the
     * <code>length</code> method is greater than the <code>newLength</code>
     * argument then the file will be truncated. In this case, if the file
     * offset as returned by the <code>getFilePointer</code> method is greater
     * than <code>newLength</code> then after this method returns the offset
     * will be equal to <code>newLength</code>.
     * 
     * <p>If the present length of the file as returned by the
     * <code>length</code> method is smaller than the <code>newLength</code>
     * argument then the file will be extended. In this case, the contents of
     * the extended portion of the file are not defined.
     * 
     * @param newLength
     *            The desired length of the file
     * @exception IOException
     *                If an I/O error occurs
     */
    public void setLength(long newLength) throws IOException {
        flushWriteCache();
        fFile.setLength(newLength);
        // The logical position is clamped to the new length, and the read buffer is emptied.
        fReadBufferPosition = 0;
        fReadBufferEndPosition = 0;
        if (fPos > newLength) {
            fPos = newLength;
        }
    }

    /**
     * Reads up to <code>len</code> bytes of data from this file into an array
     * of bytes. This method blocks until at least one byte of input is
     * available.
     * 
     * @param b
     *            the buffer into which the data is read.
     * @param off
     *            the start offset of the data.
     * @param len
     *            the maximum number of bytes read.
     * @return the total number of bytes read into the buffer, or <code>-1</code>
     *         if there is no more data because the end of the file has been
     *         reached.
     * @exception IOException
     *                If the first byte cannot be read for any reason other than
     *                end of file, or if the random access file has been closed,
     *                or if some other I/O error occurs.
     * @exception NullPointerException
     *                If <code>b</code> is <code>null</code>.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        flushWriteCache();
        final int numRead;
        // A buffer hit may return fewer than len bytes. readFully loops through the
        // DataInputStream adapter to get the rest.
        if ((numRead = attemptFillFromBuffer(b, off, len)) > 0) {
            return numRead;
        }
        // If the amount to read is larger than the buffer just read from disk
        // and skip the buffer
        if (len > fReadBuffer.length) {
            // Reads larger than the read buffer bypass it, and the buffer keeps its current
            // contents.
            return readFromDisk(b, off, len);
        }
        else {
            return fillBufferAndRead(b, off, len);
        }
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this file,
     * at which the next read or write occurs. The offset may be set beyond the
     * end of the file. Setting the offset beyond the end of the file does not
     * change the file length. The file length will change only by writing after
     * the offset has been set beyond the end of the file.
     * 
     * @param pos
     *            the offset position, measured in bytes from the beginning of
     *            the file, at which to set the file pointer.
     * @exception IOException
     *                if <code>pos</code> is less than <code>0</code> or if an
     *                I/O error occurs.
     */
    public void seek(long pos) throws IOException {
        // Flush the write cache before the position is moved.
        try {
            // Flush before moving, because flushWriteCache places pending bytes at fPos minus the
            // pending length. That placement is only right while fPos has not moved.
            flushWriteCache();
            fFile.seek(pos);
            fPos = pos;
        }
        catch (IOException e) {
            // On failure the read buffer is cleared, and fPos keeps its old value.
            fReadBufferPosition = 0;
            fReadBufferEndPosition = 0;
            throw e;
        }
    }

    /**
     * Returns the current offset in this file.
     * 
     * @return the offset from the beginning of the file, in bytes, at which the
     *         next read or write occurs.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public long getFilePointer() throws IOException {
        // Includes bytes still waiting in the write buffer, so this can be ahead of what is on
        // disk.
        return fPos;
    }

    /**
     * Unimplemented method that provides access to the <code>FileChannel</code>
     * object.
     * 
     * @return <code>null</code>
     */
    public FileChannel getChannel() {
        Assertion.unimplemented();
        return null;
    }

    /**
     * @return <code>java.io.FileDescriptor</code> of the underlying file
     */
    public final FileDescriptor getFD() throws IOException {
        // Make sure all data is committed to the file.
        flushWriteCache();
        // Callers using the descriptor directly must see every byte written so far, so pending
        // bytes are flushed first.
        return fFile.getFD();
    }

    /**
     * Returns the length of this file.
     * 
     * @return the length of this file, measured in bytes.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public long length() throws IOException {
        // Reads the length from disk, so bytes still in the write buffer are not counted.
        return fFile.length();
    }

    /**
     * Performs a write operation of any data, if any, in the write cache.
     * 
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void flushWriteCache() throws IOException {
        // If we have any data in the write cache, flush it.
        if (fWriteBufferLength > 0) {
            // Invariant: pending bytes occupy the range from fPos minus fWriteBufferLength up to
            // fPos. For example, with fPos at 500 and 100 bytes pending, they go at 400.
            fFile.seek(fPos - fWriteBufferLength);
            fFile.write(fWriteBuffer, 0, fWriteBufferLength);
            fWriteBufferLength = 0;
        }
    }

    /**
     * Write data to the write cache.
     * 
     * @param v
     *            the byte to write.
     */
    private void writeToCache(int v) {
        // No bounds check here. Callers must confirm space with hasWriteSpace or flush first.
        fWriteBuffer[fWriteBufferLength++] = (byte) v;
    }

    /**
     * Write a sequence of data to the write cache.
     * 
     * @param b
     *            the data block to copy to the cache.
     * @param offset
     *            the offset to start copying from.
     * @param len
     *            the number of bytes to copy.
     */
    private void writeToCache(byte[] b, int offset, int len) {
        if (len > 8) {
            System.arraycopy(b, offset, fWriteBuffer, fWriteBufferLength, len);

            fWriteBufferLength += len;
            return;
        }
        // Small copies are unrolled.
        switch (len) {
        // The cases fall through on purpose: entering at case n copies n bytes. A length of zero
        // or less copies nothing.
        case 8:
            fWriteBuffer[fWriteBufferLength++] = b[offset++];
        case 7:
            fWriteBuffer[fWriteBufferLength++] = b[offset++];
        case 6:
            fWriteBuffer[fWriteBufferLength++] = b[offset++];
        case 5:
            fWriteBuffer[fWriteBufferLength++] = b[offset++];
        case 4:
            fWriteBuffer[fWriteBufferLength++] = b[offset++];
        case 3:
            fWriteBuffer[fWriteBufferLength++] = b[offset++];
        case 2:
            fWriteBuffer[fWriteBufferLength++] = b[offset++];
        case 1:
            fWriteBuffer[fWriteBufferLength++] = b[offset];
            break;
        default:
            // nothing to copy for zero or negative lengths
        }
    }

    /**
     * @return whether <code>len</code> more bytes fit into the write buffer
     */
    private boolean hasWriteSpace(int len) {
        if (len <= fWriteBuffer.length - fWriteBufferLength) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Writes the specified byte to this file. The write starts at the current
     * file pointer.
     * 
     * @param b
     *            the <code>byte</code> to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public final void write(int b) throws IOException {
        // Writing inside the buffered read range makes that buffer stale, so it is discarded.
        // Writes outside the range leave it intact.
        if ((fPos >= fReadBufferPosition) && (fPos < fReadBufferEndPosition)) {
            // seek out buffer, as we will modify the data in the file
            fFile.seek(fPos);
            // clean the read cache (At some point we could optimize this..
            fReadBufferPosition = 0;
            fReadBufferEndPosition = 0;
        }
        // Check to see if we need to flush the write cache.
        if (!hasWriteSpace(1)) {
            flushWriteCache();
        }
        // Write data.
        writeToCache(b);
        fPos++;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array starting at
     * offset <code>off</code> to this file.
     * 
     * @param b
     *            the data.
     * @param off
     *            the start offset in the data.
     * @param len
     *            the number of bytes to write.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // Once again, if we are writing into the already-read cache, we must
        // invalidate
        // the read cache and seek out the write position.
        if ((fPos >= fReadBufferPosition) && (fPos < fReadBufferEndPosition)) {
            fFile.seek(fPos);
            // clean the read cache (At some point we could optimize this..
            fReadBufferPosition = 0;
            fReadBufferEndPosition = 0;
        }
        // Flush to make room. If len is still larger than the whole write buffer, the data goes
        // straight to the file instead.
        if (!hasWriteSpace(len)) {
            flushWriteCache();
        }
        // See if we have room for the data in the cache
        if (hasWriteSpace(len)) {
            // write data into the cache
            writeToCache(b, off, len);
        }
        else {
            // Write the data directly
            fFile.write(b, off, len);
        }
        // The position advances by len whether the bytes were cached or written directly.
        fPos += len;
    }

    /**
     * Writes <code>len</code> longs from the specified array starting at
     * offset <code>off</code>, each as eight bytes, high byte first.
     */
    public void write(long[] b, int off, int len) throws IOException {
        // Once again, if we are writing into the already-read cache, we must
        // invalidate
        // the read cache and seek out the write position.
        if ((fPos >= fReadBufferPosition) && (fPos < fReadBufferEndPosition)) {
            fFile.seek(fPos);
            // clean the read cache (At some point we could optimize this..
            fReadBufferPosition = 0;
            fReadBufferEndPosition = 0;
        }
        int bytesWritten = off;
        // End position is eight bytes per long. For example, 3 longs from fPos 100 end at 124.
        final long fPosEnd = fPos + (len << 3);
        do {
            int bytesToWrite = (int) (fPosEnd - fPos);
            // Only write what fits into the write cache.
            bytesToWrite = Math.min(bytesToWrite, (fWriteBuffer.length
                    - fWriteBufferLength) & ~7);
            final long cacheEnd = fPos + bytesToWrite;
            while (fPos < cacheEnd) {
                // bytesWritten counts array elements, not bytes. It starts at off and finishes at
                // off + len.
                final long bVal = b[bytesWritten++];
                fWriteBuffer[fWriteBufferLength++] = (byte) (bVal >>> 56);
                fWriteBuffer[fWriteBufferLength++] = (byte) (bVal >>> 48);
                fWriteBuffer[fWriteBufferLength++] = (byte) (bVal >>> 40);
                fWriteBuffer[fWriteBufferLength++] = (byte) (bVal >>> 32);
                fWriteBuffer[fWriteBufferLength++] = (byte) (bVal >>> 24);
                fWriteBuffer[fWriteBufferLength++] = (byte) (bVal >>> 16);
                fWriteBuffer[fWriteBufferLength++] = (byte) (bVal >>> 8);
                fWriteBuffer[fWriteBufferLength++] = (byte) (bVal >>> 0);
                fPos += 8L;
            }
            // Stop once every long has been consumed. Otherwise flush the full buffer and
            // continue.
            if (bytesWritten == off + len) {
                break;
            }
            flushWriteCache();
        } while (true);
    }

    /**
     * Writes <code>b.length</code> bytes from the specified byte array starting
     * at offset <code>0</code> to this file.
     * 
     * @param b
     *            the data.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes a <code>boolean</code> value to this file. If the argument is
     * <code>true</code>, the byte value <code>(byte)1</code> is written; if
     * the argument is <code>false</code>, the byte value <code>(byte)0</code>
     * is written. The write starts at the current file pointer.
     * 
     * @param v
     *            a <code>boolean</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeBoolean(boolean v) throws IOException {
        fDataOut.writeBoolean(v);
    }

    /**
     * Writes a <code>byte</code> value to this file. The byte value to be
     * written is contained in the 8 low-order bits of the argument
     * <code>v</code>. The 24 high-order bits of <code>v</code> are ignored.
     * (This means that <code>writeByte</code> does exactly the same thing as
     * <code>write</code> for an integer argument.) The write starts at the
     * current file pointer.
     * 
     * @param v
     *            a <code>byte</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeByte(int v) throws IOException {
        fDataOut.writeByte(v);
    }

    /**
     * Writes a <code>short</code> value to this file.The two bytes to be
     * written starting with the high-order byte.
     * 
     * <pre>
     * (byte) (0xff &amp; (v &gt;&gt; 8))
     * (byte) (0xff &amp; v)
     * </pre>
     * 
     * The write starts at the current file pointer.
     * 
     * @param v
     *            a <code>short</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeShort(int v) throws IOException {
        fDataOut.writeShort(v);
    }

    /**
     * Writes a <code>char</code> value to this file. The char value to be
     * written is contained in the 16 low-order bits of the argument
     * <code>v</code>. The 16 high-order bits of <code>v</code> are ignored.
     * The byte to be written first is
     * 
     * <pre>
     * (byte) (0xff &amp; (v &gt;&gt; 8))
     * </pre>
     * 
     * the second written is
     * 
     * <pre>
     * (byte) (0xff &amp; v)
     * </pre>
     * 
     * The write starts at the current file pointer.
     * 
     * @param v
     *            a <code>char</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeChar(int v) throws IOException {
        fDataOut.writeChar(v);
    }

    /**
     * Writes an<code>int</code>value to this file. The four bytes to be
     * written, high-order byte first, are:
     * 
     * <pre>
     * (byte) (0xff &amp; (v &gt;&gt; 24))
     * (byte) (0xff &amp; (v &gt;&gt; 16))
     * (byte) (0xff &amp; (v &gt;&gt; 8))
     * (byte) (0xff &amp; v)
     * </pre>
     * 
     * The write starts at the current file pointer.
     * 
     * @param v
     *            an <code>int</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeInt(int v) throws IOException {
        fDataOut.writeInt(v);
    }

    /**
     * Writes a <code>long</code> value to this file. The eight bytes to be
     * written, high-order byte first, are:
     * 
     * <pre>
     * (byte) (0xff &amp; (v &gt;&gt; 56))
     * (byte) (0xff &amp; (v &gt;&gt; 48))
     * (byte) (0xff &amp; (v &gt;&gt; 40))
     * (byte) (0xff &amp; (v &gt;&gt; 32))
     * (byte) (0xff &amp; (v &gt;&gt; 24))
     * (byte) (0xff &amp; (v &gt;&gt; 16))
     * (byte) (0xff &amp; (v &gt;&gt; 8))
     * (byte) (0xff &amp; v)
     * </pre>
     * 
     * The write starts at the current file pointer.
     * 
     * @param v
     *            a <code>long</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeLong(long v) throws IOException {
        fDataOut.writeLong(v);
    }

    /**
     * Converts the float argument to an <code>int</code> using the
     * <code>floatToIntBits</code> method in class <code>Float</code>,
     * and then writes that <code>int</code> value to the file as a four-byte
     * quantity, high byte first. The write starts at the current file pointer.
     * 
     * @param v
     *            a <code>float</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     * @see java.lang.Float#floatToIntBits(float)
     */
    public void writeFloat(float v) throws IOException {
        fDataOut.writeFloat(v);
    }

    /**
     * Converts the double argument to a<code>long</code> using the
     * <code>doubleToLongBits</code> method in class <code>Double</code>,
     * and then writes that <code>long</code> value to the file as an eight-byte
     * quantity, high byte first. The write starts at the current file position.
     * 
     * @param v
     *            a <code>double</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     * @see java.lang.Double#doubleToLongBits(double)
     */
    public void writeDouble(double v) throws IOException {
        fDataOut.writeDouble(v);
    }

    /**
     * Writes the string to the file as a sequence of bytes. Each character in
     * the string is written out, in sequence, by discarding its high eight
     * bits. The write starts at the current file pointer.
     * 
     * @param s
     *            a <code>String</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeBytes(String s) throws IOException {
        fDataOut.writeBytes(s);
    }

    /**
     * Writes a string to the file as a sequence of characters. Each character
     * is written to the data output stream as if by the <code>writeChar</code>
     * method. The write starts at the current file pointer.
     * 
     * @param s
     *            a <code>String</code> value to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeChars(String s) throws IOException {
        fDataOut.writeChars(s);
    }

    /**
     * Writes a string to the file using modified UTF-8 encoding in a
     * machine-independent manner.
     * <p>
     * First, two bytes are written to the file, high-order first, as if by the
     * <code>writeShort</code>method giving the number of bytes to follow.
     * This value is the number of bytes actually written out, not the length of
     * the string. Following the length, each character of the string is output,
     * in sequence, using the modified UTF-8 encoding for each character.
     * 
     * @param str
     *            a string to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void writeUTF(String str) throws IOException {
        fDataOut.writeUTF(str);
    }

    /**
     * Reads exactly <code>b.length</code> bytes from this file into the array
     * <code>b</code>.
     * 
     * @param b
     *            the buffer into which the data is read.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void readFully(byte[] b) throws IOException {
        fDataIn.readFully(b);
    }

    /**
     * Reads exactly <code>len</code> bytes from this file into the byte
     * array, starting at the current file pointer. This method reads repeatedly
     * from the file until the requested number of bytes are read. This method
     * blocks until the requested number of bytes are read, the end of the
     * stream is detected, or an exception is thrown.
     * 
     * @param b
     *            the buffer into which the data is read.
     * @param off
     *            offset from which the data should be written.
     * @param len
     *            the number of bytes to read.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public void readFully(byte[] b, int off, int len) throws IOException {
        fDataIn.readFully(b, off, len);
    }

    /**
     * Attempts to skip over <code>n</code> bytes of input discarding the
     * skipped bytes.
     * <p>
     * 
     * This method may skip over some smaller number of bytes, possibly zero.
     * This may result from any of a number of conditions; reaching end of file
     * before <code>n</code> bytes have been skipped is only one possibility.
     * This method never throws an <code>EOFException</code>. The actual number
     * of bytes skipped is returned.
     * 
     * @param n
     *            the number of bytes to be skipped.
     * @return the number of bytes actually skipped.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public int skipBytes(int n) throws IOException {
        return fDataIn.skipBytes(n);
    }

    /**
     * Reads a <code>boolean</code> from this file. This method reads a single
     * byte from the file, starting at the current file pointer. A value of
     * <code>0</code> represents <code>false</code>. Any other value represents
     * <code>true</code>. This method blocks until the byte is read, the end of
     * the stream is detected, or an exception is thrown.
     * 
     * @return the <code>boolean</code> value read.
     * @exception EOFException
     *                if this file has reached the end.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public boolean readBoolean() throws IOException {
        return fDataIn.readBoolean();
    }

    /**
     * Reads a signed eight-bit value from this file. This method reads a byte
     * from the file, starting from the current file pointer. If the byte read is
     * <code>b</code>, where
     * 
     * <code>0&nbsp;&lt;=&nbsp;b&nbsp;&lt;=&nbsp;255</code>,
     * then the result is:
     * 
     * <blockquote><pre>
     *     (byte)(b)
     * </pre></blockquote>
     * 
     * This method blocks until the byte is read, the end of the stream is
     * detected, or an exception is thrown.
     * 
     * @return the next byte of this file as a signed eight-bit
     *         <code>byte</code>.
     * @exception EOFException
     *                if this file has reached the end.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public byte readByte() throws IOException {
        return fDataIn.readByte();
    }

    /**
     * Reads an unsigned eight-bit number from this file. This method reads a
     * byte from this file, starting at the current file pointer, and returns
     * that byte.
     * 
     * This method blocks until the byte is read, the end of the stream is
     * detected, or an exception is thrown.
     * 
     * @return the next byte of this file as an unsigned eight-bit
     *         <code>int</code>.
     * @exception EOFException
     *                if this file has reached the end.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public int readUnsignedByte() throws IOException {
        return fDataIn.readUnsignedByte();
    }

    /**
     * Reads a signed 16-bit number from this file. The method reads two bytes
     * from this file, starting at the current file pointer. If the two bytes
     * read, in order, are<code>b1</code> and <code>b2</code> where each of
     * the two values is between <code>0</code> and <code>255</code>,
     * inclusive, then the result is equal to:
     * 
     * <pre>
     * (short) ((b1 &lt;&lt; 8) | b2)
     * </pre>
     * 
     * This method blocks until the two bytes are read, the end of the stream is
     * detected, or an exception is thrown.
     * 
     * @return the next two bytes of this file, interpreted as a signed 16-bit
     *         number.
     * @exception EOFException
     *                if this file reaches the end before reading two bytes.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public short readShort() throws IOException {
        return fDataIn.readShort();
    }

    /**
     * Reads an unsigned 16-bit number from this file. This method reads two
     * bytes from the file, starting at the current file pointer. If the bytes
     * read, in order, are <code>b1</code>and<code>b2</code>, where
     * 
     * <code>0&nbsp;&lt;=&nbsp;b1, b2&nbsp;&lt;=&nbsp;255</code>,
     * then the result is equal to:
     * 
     * <pre>
     * (b1 &lt;&lt; 8) | b2
     * </pre>
     * 
     * This method blocks until the two bytes are read, the end of the stream is
     * detected, or an exception is thrown.
     * 
     * @return the next two bytes of this file, interpreted as an unsigned
     *         16-bit <code>int</code>.
     * @exception EOFException
     *                if this file reaches the end before reading two bytes.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public int readUnsignedShort() throws IOException {
        return fDataIn.readUnsignedShort();
    }

    /**
     * Reads a character from this file. This method reads two bytes from the
     * file, starting at the current file pointer. If the bytes read, in order,
     * are<code>b1</code> and <code>b2</code>, where
     * 
     * <code>0&nbsp;&lt;=&nbsp;b1, b2&nbsp;&lt;=&nbsp;255</code>,
     * then the result is equal to:
     * 
     * <pre>
     * (char) ((b1 &lt;&lt; 8) | b2)
     * </pre>
     * 
     * This method blocks until the two bytes are read, the end of the stream is
     * detected, or an exception is thrown.
     * 
     * @return the next two bytes of this file as a Unicode character.
     * @exception EOFException
     *                if this file reaches the end before reading two bytes.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public char readChar() throws IOException {
        return fDataIn.readChar();
    }

    /**
     * Reads a signed 32-bit integer from this file. This method reads 4 bytes
     * from the file, starting at the current file pointer. If the bytes read, in
     * order, are <code>b1</code>,<code>b2</code>,<code>b3</code>, and
     * <code>b4</code>, where
     * <code>0&nbsp;&lt;=&nbsp;b1, b2, b3, b4&nbsp;&lt;=&nbsp;255</code>,
     * then the result is equal to:
     * 
     * <blockquote><pre>
     *     (b1 &lt;&lt; 24) | (b2 &lt;&lt; 16) + (b3 &lt;&lt; 8) + b4
     * </pre></blockquote>
     * 
     * This method blocks until the four bytes are read, the end of the stream
     * is detected, or an exception is thrown.
     * 
     * @return the next four bytes of this file, interpreted as an
     *         <code>int</code>.
     * @exception EOFException
     *                if this file reaches the end before reading four bytes.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public int readInt() throws IOException {
        return fDataIn.readInt();
    }

    /**
     * Reads a signed 64-bit integer from this file. This method reads eight
     * bytes from the file, starting at the current file pointer. If the bytes
     * read, in order, are <code>b1</code>,<code>b2</code>,<code>b3</code>,
     * <code>b4</code>,<code>b5</code>,<code>b6</code>,<code>b7</code>, and
     * <code>b8,</code>where:
     * 
     * <blockquote><pre>
     *     0 &lt;= b1, b2, b3, b4, b5, b6, b7, b8 &lt;=255,
     * </pre></blockquote>
     * 
     * then the result is equal to:
     * 
     * <blockquote><pre>
     *     ((long)b1 &lt;&lt; 56) + ((long)b2 &lt;&lt; 48) + ((long)b3 &lt;&lt; 40) + ((long)b4 &lt;&lt; 32)
     *     + ((long)b5 &lt;&lt; 24) + ((long)b6 &lt;&lt; 16) + ((long)b7 &lt;&lt; 8) + b8
     * </pre></blockquote>
     * 
     * This method blocks until the eight bytes are read, the end of the stream
     * is detected, or an exception is thrown.
     * 
     * @return the next eight bytes of this file, interpreted as a<code>long</code>.
     * @exception EOFException
     *                if this file reaches the end before reading eight bytes.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public long readLong() throws IOException {
        return fDataIn.readLong();
    }

    /**
     * Reads a <code>float</code> from this file. This method reads an <code>int</code> value, starting at the current file
     * pointer, as if by the <code>readInt</code> method and then converts that
     * <code>int</code> to a <code>float</code>using the <code>intBitsToFloat</code>method in class <code>Float</code>.
     * <p>
     * This method blocks until the four bytes are read, the end of the stream
     * is detected, or an exception is thrown.
     * 
     * @return the next four bytes of this file, interpreted as a<code>float</code>.
     * @exception EOFException
     *                if this file reaches the end before reading four bytes.
     * @exception IOException
     *                if an I/O error occurs.
     * @see java.io.RandomAccessFile#readInt()
     * @see java.lang.Float#intBitsToFloat(int)
     */
    public float readFloat() throws IOException {
        return fDataIn.readFloat();
    }

    /**
     * Reads a <code>double</code> from this file. This method reads a
     * <code>long</code>value, starting at the current file pointer, as if by
     * the <code>readLong</code> method and then converts that <code>long</code> to a
     * <code>double</code> using the <code>longBitsToDouble</code> method in
     * class <code>Double</code>.
     * <p>
     * This method blocks until the eight bytes are read, the end of the stream
     * is detected, or an exception is thrown.
     * 
     * @return the next eight bytes of this file, interpreted as a<code>double</code>.
     * @exception EOFException
     *                if this file reaches the end before reading eight bytes.
     * @exception IOException
     *                if an I/O error occurs.
     * @see java.io.RandomAccessFile#readLong()
     * @see java.lang.Double#longBitsToDouble(long)
     */
    public double readDouble() throws IOException {
        return fDataIn.readDouble();
    }

    /**
     * Reads the next line of text from this file. This method successively reads
     * bytes from the file, starting at the current file pointer, until it
     * reaches a line terminator or the end of the file. Each byte is converted
     * into a character by taking the byte's value for the lower eight bits of
     * the character and setting the high eight bits of the character to zero.
     * This method does not, therefore, support the full Unicode character set.
     * 
     * <p>
     * A line of text is terminated by a carriage-return character (<code>'&#92;r'</code>), a newline character (<code>'&#92;n'</code>), a carriage-return character immediately followed by a newline
     * character, or the end of the file. Line-terminating characters are
     * discarded and are not included as part of the string returned.
     * <p>
     * This method blocks until a newline character is read, a carriage return
     * and the byte following it are read (to see if it is a newline), the end of
     * the file is reached, or an exception is thrown.
     * 
     * @return the next line of text from this file, or null if end of file is
     *         encountered before even one byte is read.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public String readLine() throws IOException {
        return fDataIn.readLine();
    }

    /**
     * Reads in a string from this file. The string has been encoded using a
     * modified UTF-8 format.
     * <p>
     * The first two bytes are read as if by <code>readUnsignedShort</code>. This value gives the number of following bytes that are in the encoded
     * string, not the length of the resulting string. The following bytes are
     * then interpreted as bytes encoding characters in the UTF-8 format and are
     * converted into characters.
     * <p>
     * This method blocks until all the bytes are read, the end of the stream is
     * detected, or an exception is thrown.
     * 
     * @return a Unicode string.
     * @exception EOFException
     *                if this file reaches the end before reading all the bytes.
     * @exception IOException
     *                if an I/O error occurs.
     * @exception UTFDataFormatException
     *                if the bytes do not represent a valid UTF-8 encoding of a
     *                Unicode string.
     * @see java.io.RandomAccessFile#readUnsignedShort()
     */
    public String readUTF() throws IOException {
        return fDataIn.readUTF();
    }

    /**
     * Closes this random access file stream and releases any system resources
     * associated with the stream. A closed random access file cannot perform
     * input or output operations and cannot be reopened.
     * 
     * <p>
     * If this file has an associated channel then the channel is closed as well.
     * 
     * @exception IOException
     *                if an I/O error occurs.
     * 
     */
    public void close() throws IOException {
        // Pending bytes are flushed before the file closes, otherwise they would be lost.
        flushWriteCache();
        fFile.close();
    }

    /**
     * DataOutputStream supplies the encodings for writeInt, writeUTF and the like, while the bytes
     * share this class's write cache and fPos.
     */
    private class LocalDataOutput extends DataOutputStream {
        public LocalDataOutput() {
            super(new LocalOutputStream());
        }
    }

    private class LocalOutputStream extends OutputStream {
        public void write(int b) throws IOException {
            NonSyncBufferedRandomAccessFile.this.write(b);
        }

        /**
         * Closing goes through the outer close(). This stream is not meant to be closed on its
         * own.
         */
        public void close() throws IOException {
            Assertion.unimplemented();
        }

        public void write(byte b[], int off, int len) throws IOException {
            NonSyncBufferedRandomAccessFile.this.write(b, off, len);
        }

        public void write(byte b[]) throws IOException {
            NonSyncBufferedRandomAccessFile.this.write(b);
        }

        public void flush() throws IOException {
            Assertion.unimplemented();
        }
    }

    /**
     * DataInputStream supplies the decodings, while reads share this class's buffer and position.
     */
    private class LocalDataInput extends DataInputStream {
        public LocalDataInput() {
            super(new LocalInputStream());
        }
    }

    private class LocalInputStream extends InputStream {
        public int read() throws IOException {
            return NonSyncBufferedRandomAccessFile.this.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return NonSyncBufferedRandomAccessFile.this.read(b, off, len);
        }

        public int read(byte[] b) throws IOException {
            return NonSyncBufferedRandomAccessFile.this.read(b);
        }

        public void close() throws IOException {
            Assertion.unimplemented();
        }

        public int available() throws IOException {
            Assertion.unimplemented();
            return 0;
        }

        public synchronized void mark(int readlimit) {
            Assertion.unimplemented();
        }

        public boolean markSupported() {
            Assertion.unimplemented();
            return super.markSupported();
        }

        public synchronized void reset() throws IOException {
            Assertion.unimplemented();
        }

        public long skip(long n) throws IOException {
            // Skips one byte at a time through the buffered read, and returns n even if end of
            // file is reached first.
            for (long i = 0; i < n; i++) {
                NonSyncBufferedRandomAccessFile.this.read();
            }
            return n;
        }
    }

}
