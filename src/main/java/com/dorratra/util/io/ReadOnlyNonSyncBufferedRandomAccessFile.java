package com.dorratra.util.io;

import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Allows reading from a RandomAccessFile.
 * Wraps the RandomAccessFile so that reading is done with a buffer.
 */
public class ReadOnlyNonSyncBufferedRandomAccessFile implements java.io.DataInput {
    private static int kReadBufferSize = 16 * 1024;

    //keeps track of the underlying file so can read directly
    private RandomAccessFile fFile;
    
    //keeps track of what the current position is in the file
    private long fPos;
    
    //keep track of the buffers position in the file
    private long fReadBufferPosition;
    
    //the position of the end of the buffer (real end of file may actually be earlier)
    private long fReadBufferEndPosition;

    //keeps track of last read into the buffer    
    private byte[] fReadBuffer;
    
    //object that converts a bytes to numbers, etc.
    private DataInput fDataIn;
    
    public ReadOnlyNonSyncBufferedRandomAccessFile(File file, String mode ) throws FileNotFoundException {
        initialize();
        fFile = new RandomAccessFile(file, mode);
    }

    public ReadOnlyNonSyncBufferedRandomAccessFile(String name, String mode ) throws FileNotFoundException {
        initialize();
        fFile = new RandomAccessFile(name, mode);
    }

    /**
     * Retrieve the buffer size
     * @return the max size of this buffer
     */
    public int getBufferSize() {
        return kReadBufferSize;
    }

    /**
     * Sets up the buffer and the data input wrapper
     */
    private void initialize() {
        //keeps track of last read into the buffer
        fReadBuffer = new byte[kReadBufferSize];
        
        //keep track of the buffers position in the file
        fReadBufferPosition = 0;
        
        //the position of the end of the buffer (real end of file may actually be earlier)
        fReadBufferEndPosition = 0;
        
        //object that converts a bytes to numbers, etc.  Is the local class to allow for the above
        //features like having a buffer.
        fDataIn = new LocalDataInput();
    }

    /**
     * Reads directly from the file without using the buffer; used when
     * the request is larger than the buffer.
     * @param b the array to place the bytes into
     * @param off the offset into b for the data
     * @param len the number of bytes to read
     * @return the number of bytes successfully read
     */
    private int readFromDisk(byte[] b, int off, int len) throws IOException {
        // The RandomAccessFile's own pointer may be anywhere after buffered reads, so it is
        // re-seeked to the logical position before reading.
        fFile.seek(fPos);
        // Bypasses the buffer, so the buffer range is left as it was; a later read inside that
        // range is still served from it.
        int num = fFile.read(b, off, len);
        //since 0 bytes may be read (i.e. if len == 0 then will break ponter
        if (num > 0) {
            //advance the file position past the bytes read
            fPos += num;
        }

        return num;
    }

    /**
     * Copy the data from the buffer to the output
     * @param b the array to place the bytes into
     * @param offset the offset into b for the data
     * @param len the number of bytes to read
     * @return the number of bytes successfully read
     */
    private int fillFromBuffer(byte[] b, int offset, int len) {
        // Valid only while fReadBufferPosition <= fPos < fReadBufferEndPosition, which read()
        // checks first; the range never exceeds 16384 bytes, so the cast to int cannot overflow.
        int index = (int)(fPos - fReadBufferPosition);
        // The caller limits len to the bytes left in the buffer, so the copy never runs past the
        // valid data.
        FastArrayCopy.copy(fReadBuffer, index, b, offset, len);
        fPos += len;
        return len;
    }

    /**
     * Fills the buffer from the current position and copies the requested bytes out of it
     * @param b the array to place the bytes into
     * @param off the offset into b for the data
     * @param len the number of bytes to read
     * @return the number of bytes successfully read
     */
    private int fillBufferAndRead(byte[] b, int off, int len) throws IOException {
        fFile.seek(fPos);
        // The buffer now starts at fPos; the end is set equal to the start so the buffer counts as
        // empty if the read below throws.
        fReadBufferPosition = fPos;
        fReadBufferEndPosition = fPos;
        // Always asks for a full buffer even when len is small, so later small reads are served
        // from memory. Example: len 4 reads up to 16384 bytes, returns 4 and keeps the rest.
        int num = fFile.read(fReadBuffer, 0, fReadBuffer.length);
        //check if end of file so reading will return ok
        if (num < 0) {
            // At end of file the buffer range is cleared to 0..0, which contains no position, so
            // the next read goes back to the file.
            fReadBufferPosition = 0;
            fReadBufferEndPosition = 0;
            return num;
        }
        // A short read near end of file leaves the end below start plus buffer size. Example: 100
        // bytes left at position 5000 gives end 5100.
        fReadBufferEndPosition = fReadBufferPosition + num;

        //note that can't just return number read from buffer since the number read might go into the buffer
        //but the call wants only a smaller subset
        num = Math.min(num, len);
        System.arraycopy(fReadBuffer, 0, b, off, num);
        fPos += num;
        return num;
    }

    /**
     * @return the next byte reading from buffer if it is filled
     */
    final public int read() throws IOException {
        // A new one-byte array on every call; the fast path below does not need it.
        byte fTempBuffer[] = new byte[1];
        //first check this position contained in the buffer
        if ((fPos < fReadBufferPosition) || (fPos >= fReadBufferEndPosition)) {
            int value = fillBufferAndRead(fTempBuffer, 0, 1);
            if (value < 0) {
                return -1;
            }
            // Masked to 0..255 so a byte of 0xFF is not taken for the -1 end-of-file value.
            return fTempBuffer[0] & 0xFF;
        }
        int value = fReadBuffer[(int)(fPos - fReadBufferPosition)] & 0xff;

        fPos++;

        return value;
    }

    /**
     * @param b the array to place the bytes into
     * @return the number of bytes successfully read
     */
    public int read(byte[] b) throws IOException   {
        // A null array throws NullPointerException when its length is taken here.
        return read(b, 0, b.length);
    }

    /**
     * Sets the file length to the given length.
     * @param newLength the desired length of this file in bytes
    */
    public void setLength(long newLength) throws IOException  {
        fFile.setLength(newLength);
        // The read buffer is emptied, so no bytes past the new length are returned.
        fReadBufferPosition = 0;
        fReadBufferEndPosition = 0;

        //note that if the length is decreased should move the current position if necesary
        if (fPos > newLength) {
            fPos = newLength;
        }
    }

    /**
     * Reads upto the length into the buffer and uses buffered
     * input if possible.
     * <p>
     * @param b the array to place the bytes into
     * @param off the offset into b for the data
     * @param len the number of bytes to read
     * @return the number of bytes successfully read
     */
    public int read(byte b[], int off, int len) throws IOException  {
        /* first check if the request can be fulfilled from the current buffer.
        * Remember file position is always the same just where reading from can change
        */
        
        //check that the file position is within the current buffer
        if ((fPos >= fReadBufferPosition) && (fPos < (fReadBufferEndPosition))) {
            //see if the whole amount can be retrieved
            int numToRead = Math.min(len, ((int)(fReadBufferEndPosition - fPos)));
            // Serves at most the rest of the buffer, so a request that crosses the buffer end
            // returns fewer bytes than asked for. Callers needing the full amount use readFully.
            return fillFromBuffer(b, off, numToRead);
        }
        //doesn't make sense to fill the buffer with the amount to read since the requested amount is large
        //So just request straight from disk.
        if (len > fReadBuffer.length) {
            // Requests larger than the buffer skip it entirely. This happens only when fPos is
            // outside the current buffer range.
            return readFromDisk(b, off, len);
        }
        //retrieve the requested number and buffer any additional amount
        return fillBufferAndRead(b, off, len);
    }

    /**
     * Seeks to the desired position
     * @param position the positions to move the pointer to in the file
     */
    public void seek(long position) throws IOException  {
        //if the seek fails, invalidate the buffer
        try {
            fFile.seek(position);
            // The buffer is kept after a successful seek, so seeking back inside the buffered
            // range needs no disk access.
            fPos = position;
        }
        catch (IOException ex) {
            // If the seek fails, fPos is unchanged, but the buffer is cleared so nothing stale is
            // served.
            fReadBufferPosition = 0;
            fReadBufferEndPosition = 0;
            throw ex;
        }
    }

    /**
     * Retrieve the seek position
     * @return the position if seeking from the beginning of the file.
     */
    public long getFilePointer() throws IOException  {
        // Returns the logical position, not fFile's pointer, which is usually ahead because of
        // read-ahead.
        return fPos;
    }

    // not supported
    public FileChannel getChannel() {
        Assertion.unimplemented();
        return null;
    }

    /**
    * Returns the opaque file descriptor object associated with this stream. 
    */
    final public FileDescriptor getFD() throws IOException {
        return fFile.getFD();
    }

    /**
     * Retrieve the current length of the file
     * @return length
     */
    public long length() throws IOException  {
        return fFile.length();
    }

    /**
     * Reads everything from the buffer upto fully filling the buffer
     * @param b the array to place the results into.
     */
    public void readFully(byte[] b) throws IOException     {
        // All DataInput methods go through a DataInputStream that reads from this object, so they
        // share its buffer and position.
        fDataIn.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException     {
        fDataIn.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException  {
        return fDataIn.skipBytes(n);
    }

    public boolean readBoolean() throws IOException  {
        return fDataIn.readBoolean();
    }

    public byte readByte() throws IOException  {
        return fDataIn.readByte();
    }

    public int readUnsignedByte() throws IOException  {
        return fDataIn.readUnsignedByte();
    }

    public short readShort() throws IOException  {
        return fDataIn.readShort();
    }

    public int readUnsignedShort() throws IOException  {
        return fDataIn.readUnsignedShort();
    }

    public char readChar() throws IOException  {
        return fDataIn.readChar();
    }

    public int readInt() throws IOException  {
        return fDataIn.readInt();
    }

    public long readLong() throws IOException  {
        return fDataIn.readLong();
    }

    public float readFloat() throws IOException  {
        return fDataIn.readFloat();
    }

    public double readDouble() throws IOException  {
        return fDataIn.readDouble();
    }

    public String readLine() throws IOException  {
        return fDataIn.readLine();
    }

    public String readUTF() throws IOException  {
        return fDataIn.readUTF();
    }

    /**
     * Closes this random access file stream and releases any system resources
     * associated with the stream. A closed random access file cannot perform
     * input or output operations and cannot be reopened.
     */
    public void close() throws IOException {
        fFile.close();
    }


    /**
     * This subclass wraps this with an additional DataInputStream.  Is private
     * since has no need to be public.
     */
    private class LocalDataInput extends DataInputStream  {
        public LocalDataInput() {
            // The inner stream calls back into the outer read methods, so fPos stays the single
            // position for both the raw and the typed reads.
            super(new LocalInputStream());
        }
    }


    /**
     * This subclass of InputStream enables reading from this object
     */
    private class LocalInputStream extends InputStream  {
        byte[] readBuf = new byte[1]; // for read byte

        LocalInputStream()  {
        }

        public int read() throws IOException  {
            //report end of file instead of returning a stale byte
            if (read(readBuf) < 0) {
                return -1;
            }
            return (readBuf[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException  {
            return ReadOnlyNonSyncBufferedRandomAccessFile.this.read(b, off, len);
        }

        public int read(byte[] b) throws IOException  {
            return ReadOnlyNonSyncBufferedRandomAccessFile.this.read(b);
        }

        public void close() throws IOException {
        }

        /**
        * Always reports that no bytes are available without blocking.
        */
        public int available() throws IOException  {
            // Reporting 0 makes no claim about buffered bytes; DataInputStream does not need it
            // for its reads.
            return 0;
        }

        public void mark(int readlimit) {
            Assertion.unimplemented();
        }

        /**
         * Reports whether this stream supports the mark() and reset() methods.
         * This stream does not, so false is returned.
         */
        public boolean markSupported()  {
            return false;
        }

        /**
        * Resets this stream to the position at the time the mark method was
        * last called. Not supported.
        */
        public void reset() throws IOException  {
            Assertion.unimplemented();
        }

        public long skip(long n) throws IOException  {
            // A negative n makes the array size negative and throws NegativeArraySizeException.
            // When n is 0 nothing is read.
            byte []largeBuf = new byte[Math.min((int) n, kReadBufferSize)];
            //count the bytes actually skipped
            long skipped = 0;
            // Skips by reading in chunks, not by seeking, and stops early at end of file,
            // returning the count so far. Example: n 40000 reads 16384 and 16384, then 7232.
            while (n > kReadBufferSize)  {
                int num = read(largeBuf);
                if (num <= 0) {
                    return skipped;
                }
                skipped += num;
                n -= num;
            }
            int num = read(largeBuf, 0, (int) n);
            // A read returning -1 at end of file adds nothing to the count.
            return num > 0 ? skipped + num : skipped;
        }
    };
}
