package com.dorratra.util.io;

import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receive buffer with a circular array plus an overflow array. fCurrentReadIndex is where the next
 * fill lands, fCurrentWriteIndex is where the input stream consumes next, and a negative index
 * means a position inside fTmpBuffer. Every public mutator is synchronized on this instance.
 */
public class CircularBuffer 
{
    private final CircularBufferInputStream fInputStream;
    /**
     * This byte array represents the circular buffer where fCurrentReadIndex
     * represents the position to read from and fCurrentWriteIndex represents 
     * the position to write to.
     */
    private byte[] fBuffer;

    /**
     * Overflow buffer used once the circular buffer is full.
     */
    private byte[] fTmpBuffer;

    /**
     * Represents the position to read into; negative when reading into the tmp buffer.
     */
    private int fCurrentReadIndex;

    /**
     * Represents the position to start writing to.
     */
    private int fCurrentWriteIndex;
    
    /**
     * Represents the position to start writing to before prepare was called.
     * Used to compute the number of bytes that can be read from either
     * the circular buffer or the tmp buffer depending where each contain 
     * valid information.
     */
    private int fStartWriteIndex;
    
    /**
     * Represents the number of bytes that have been read from connection.
     */
    private int fNumBytesRead;
    
    /**
     * Represents the number of samples within a sample set per execution use 
     * to deterimine the maximum number of bytes read during that time period.
     */
    final private static int fSampleSize = 10;

    /**
     * Represents the number of samples read so far during the period of time 
     * in which messages were dispersed from the buffer.
     */
    private int fSampleCycleCount;

    /**
     * Represents the rolling average for the maximum samples read within a 
     * sample set to be used to determine what size to compact the buffer to.
     */
    private int fRollingMaxNumBytesRead;

    /**
     * Represents the total number of bytes read from the last call
     * to <code>compact()</code>.
     */
    private int fRollingTotalNumBytesRead;

    private final int fMinBufferSize;
    private int fBufferSize;

    /**
     * The array starts at minBufferSize, and compact never shrinks it below that size.
     */
    public CircularBuffer(int minBufferSize){
        fInputStream = new CircularBufferInputStream(this);
        fMinBufferSize = minBufferSize;
        fBufferSize = fMinBufferSize;
        fBuffer = new byte[fBufferSize];
    }

    public InputStream getInputStream(){
        return fInputStream;
    }

    /**
     * <p>
     * Attempts to fill the circular buffer from the given input stream.
     * </p>
     * <p>
     * The CircularBuffer keeps track of its circular property using fCurrentReadIndex
     * and fCurrentWriteIndex. Whereas fCurrentReadIndex represents the current position
     * to read from and fCurrentWriteIndex represents the current position
     * to write to into this circular buffer.  When the circular buffer overflows,
     * fCurrentReadIndex is set to the negative size of the tmp buffer.  An instance where
     * fCurrentReadIndex could be greater than fCurrentWriteIndex would be that fCurrentWriteIndex wrapped
     * around to the beginning of the buffer while fCurrentReadIndex hasn't. 
     * </p>
     * <p>
     * The tmp buffer can only be initialized if the circular buffer is full.
     * </p>
     * 
     * @param source Input stream to inject into buffer
     * @throws IOException
     */
    public synchronized void fillFromStream(InputStream source) throws IOException{
        // Only the bytes that available() reports are read, so a fill takes what has already
        // arrived and never asks for more.
        final int numBytesToRead = source.available();
        final int currBufferSize = fBuffer.length;
        int numBytesRead = 0;
        if (fCurrentReadIndex >= 0){
            // Measured once before the loop, so a buffer that was already full on entry sends
            // every byte to the tmp buffer.
            final boolean isCircularBufferFullFromOverflow = isCircularBufferFullFromOverflow(currBufferSize);
            final int currWriteIndex = fCurrentWriteIndex;
            final int numBytesPreviouslyRead = fNumBytesRead;

            while (numBytesRead < numBytesToRead){
                // The circular part is full once this fill plus earlier unconsumed bytes equal its
                // length; for example, 6 new and 10 previous bytes fill a buffer of 16.
                boolean isCircularBufferFilled = numBytesRead + numBytesPreviouslyRead == currBufferSize;
                
                if (isCircularBufferFilled || isCircularBufferFullFromOverflow){
                    //Here we resort to the temp buffer to store the remainder of bytes that we are going to read
                    //and as specified by numBytesToRead.
                    final int tmpBufferSize = numBytesToRead - numBytesRead;
                    // The tmp buffer is sized to exactly the remaining bytes, and any earlier tmp
                    // buffer is replaced, not extended.
                    fTmpBuffer = new byte[tmpBufferSize];
                    numBytesRead += source.read(fTmpBuffer);
                    // The read index becomes minus the tmp length so compact and the input stream
                    // can find where the overflow ends.
                    fCurrentReadIndex = -tmpBufferSize; //See documentation above.
                }else{
                    if (fCurrentReadIndex < currBufferSize){
                        int lenToRead;
                        int len;
                        // The write position is at or behind the read position, so the free space
                        // runs from the read index to the end of the array.
                        if (currWriteIndex <= fCurrentReadIndex){ //fill from read index to end of buffer
                            lenToRead = Math.min(currBufferSize - fCurrentReadIndex, numBytesToRead - numBytesRead);
                            len = source.read(fBuffer, fCurrentReadIndex, lenToRead);
                            fCurrentReadIndex += len;
                            numBytesRead += len;
                        }else{ //fill from read index to write index of left buffer
                            lenToRead = Math.min(currWriteIndex - fCurrentReadIndex, numBytesToRead - numBytesRead);
                            len = source.read(fBuffer, fCurrentReadIndex, lenToRead);
                            fCurrentReadIndex += len;
                            numBytesRead += len;
                        }
                    }else{
                            // Read index reached the end of the buffer: wrap around and
                            // fill from the start up to the write index.
                            final int lenToRead = Math.min(currWriteIndex, numBytesToRead - numBytesRead);
                            final int len = source.read(fBuffer, 0, lenToRead);
                            fCurrentReadIndex = len;
                            numBytesRead += len;
                    }
                }
            }
        }else{
            //Here we keep adding to the current tmp buffer 
            final byte newTmpBuffer[] = new byte[fTmpBuffer.length + numBytesToRead];
            final int oldTmpBufferSize = fTmpBuffer.length;
            System.arraycopy(fTmpBuffer, 0, newTmpBuffer, 0, oldTmpBufferSize);
            numBytesRead = source.read(newTmpBuffer, oldTmpBufferSize, newTmpBuffer.length - oldTmpBufferSize);
            fTmpBuffer = newTmpBuffer;
            fCurrentReadIndex = -fTmpBuffer.length; //See documentation above.
        }
        // fNumBytesRead counts every unconsumed byte across the circular and tmp buffers, and
        // prepare uses it to size the next drain.
        fNumBytesRead += numBytesRead;
    }

    /**
     * <P>
     * This method is used to inform that an operation
     * requiring accesses to the buffer contents is starting, and the 
     * fCurrentWriteIndex pointer should be set to a safe point in the
     * buffer until {@link CircularBuffer#compact()} is invoked.
     * </P>
     * <P>
     * Since the input stream gets the same values for fCurrentWriteIndex
     * for all reads, no concurrent changes are supported.
     */
    public synchronized void prepare(final int overflow){
        // The write index is captured here so compact can tell which circular bytes were consumed
        // and whether the consumer wrapped past the end.
        fStartWriteIndex = fCurrentWriteIndex;
        // The stream may hand out fNumBytesRead minus overflow bytes, so the last overflow bytes
        // stay behind for compact to keep.
        fInputStream.update( overflow );
    }

    /**
     * This method is intended to compact the xdm buffer from the data read off the connection
     * from <code>prepare()</code> until, but not including, the value stored at <code>fCurrentWriteIndex</code>.
     */
    public synchronized void compact() {
        final int startWriteIndex = fStartWriteIndex;
        final int currBufferSize = fBuffer.length;
        int numOverflowBytes = 0;
        // Both indexes are in the circular array, so nothing has overflowed and the unconsumed
        // bytes stay where they are.
        if ((fCurrentReadIndex >= 0) && (fCurrentWriteIndex >= 0)){
            if (fCurrentReadIndex >= fCurrentWriteIndex){
                //Simplest case, both the read and write index point to the left buffer
                //and read index is ahead or equal to write index.
               
                numOverflowBytes = fCurrentReadIndex - fCurrentWriteIndex; 
            }else{
                //Case when both read and write index point to the left buffer
                //and read index are behind write index due to wrap around of
                //write index.
                numOverflowBytes = currBufferSize - fCurrentWriteIndex + fCurrentReadIndex;
            }
            
            Assertion.wilyAssert(fTmpBuffer == null, "There should be no tmp buffer.");
            
            /**
             * NOTE: This also prevents compacting when fRollingMaxNumBytesRead is equal to 
             * fMinBufferSize.
             */
            if (fSampleCycleCount == 0 && 
                    numOverflowBytes == 0 &&
                    fRollingMaxNumBytesRead > fMinBufferSize &&
                    fRollingMaxNumBytesRead < (currBufferSize * 0.75)) {
                              
                //Compact buffer to the rolling average.
                fBuffer = new byte[fRollingMaxNumBytesRead];
                // Resetting both indexes is correct here only because numOverflowBytes is 0.
                fCurrentWriteIndex = 0;
                fCurrentReadIndex = 0;
            }

        }else if ((fCurrentReadIndex < 0) && (fCurrentWriteIndex < 0)){
            /**
             * Set the number of overflow bytes.  Since fCurrentReadIndex and
             * currentWriteIndex are negative, and the buffers only wrap around
             * once per read, it is assumed that the distance between
             * fCurrentReadIndex and fCurrentWriteIndex denotes the total number of
             * bytes that should move over in the circular buffer.
             */
            numOverflowBytes = -(fCurrentReadIndex - fCurrentWriteIndex);
            
            /*
             * Shrink the circular buffer if the number of overflow bytes
             * does NOT exceed the preset minimum buffer size.
             */
            int newBufferSize = 0;
            if (currBufferSize > fMinBufferSize && 
                        numOverflowBytes <= fMinBufferSize) {
                
                newBufferSize = Math.max(fMinBufferSize, 
                        fRollingMaxNumBytesRead);
            }
            
            /*
             * Expand the circular buffer to accomodate
             * the number of overflow bytes.
             */
            else if (numOverflowBytes > currBufferSize) {
                newBufferSize = Math.max(numOverflowBytes, 
                        fRollingMaxNumBytesRead);
            }
                
            else {
                newBufferSize = Math.max(fRollingMaxNumBytesRead, 
                        currBufferSize);
            }
            
            // The array is reallocated only when its size changes. Otherwise the leftover bytes
            // overwrite the start of the current array.
            if (newBufferSize != currBufferSize) {
                fBuffer = new byte[newBufferSize];
            }
                
            // The unconsumed tail of the tmp buffer starts at -fCurrentWriteIndex and moves to
            // index 0.
            System.arraycopy(fTmpBuffer, -fCurrentWriteIndex, fBuffer, 0, numOverflowBytes);
            fTmpBuffer = null; 
            fCurrentWriteIndex = 0;
            fCurrentReadIndex = numOverflowBytes;
        }else if ((fCurrentReadIndex < 0) && (fCurrentWriteIndex >= 0)){
            /**
             * The tmp buffer currently holds data and may not be full yet,
             * so only its filled portion is taken into account.
             */
            
            boolean hasWrapAround = false;
            // The consumer stopped inside the circular array. Its unread tail runs to the end of
            // the array and, if startWriteIndex > 0, continues from 0 up to startWriteIndex,
            // followed by all of fTmpBuffer.
            if (startWriteIndex < fCurrentWriteIndex || fCurrentWriteIndex == 0) {
                //Case where both data in temp and circular buffer.
                //Copy from fCurrentWriteIndex to the end of the buffer,
                //then 0 to startWriteIndex, then the tmp buffer.
                numOverflowBytes = currBufferSize - fCurrentWriteIndex - fCurrentReadIndex;
                
                if (startWriteIndex > 0){
                    hasWrapAround = true;
                    numOverflowBytes += startWriteIndex;
                }
            }else{
                //The case where only the tmp buffer contains data
                numOverflowBytes = startWriteIndex - fCurrentWriteIndex - fCurrentReadIndex;
            }
            
            /**
             * Use the maximum value between rollingMaxNumBytesRead, numOverflowBytes and fMinBufferSize
             * to allocate a size for new buffer.
             */
            int newBufferSize = Math.max(fRollingMaxNumBytesRead, Math.max(numOverflowBytes, fMinBufferSize));
            final byte[] newBuffer = new byte[newBufferSize];
            if (startWriteIndex < fCurrentWriteIndex || fCurrentWriteIndex == 0) {
                int len = currBufferSize - fCurrentWriteIndex;
                System.arraycopy(fBuffer, fCurrentWriteIndex, newBuffer, 0, len);
                if (hasWrapAround) {
                    System.arraycopy(fBuffer, 0, newBuffer, len, startWriteIndex);
                    len += startWriteIndex;
                }
                System.arraycopy(fTmpBuffer, 0, newBuffer, len, -fCurrentReadIndex);
            }
            else {
                int len = startWriteIndex - fCurrentWriteIndex;
                System.arraycopy(fBuffer, fCurrentWriteIndex, newBuffer, 0, len);
                System.arraycopy(fTmpBuffer, 0, newBuffer, len, -fCurrentReadIndex);  
            }
            
            fTmpBuffer = null;
            fBuffer = newBuffer;
            fCurrentWriteIndex = 0;
            // Leftover bytes sit in order from index 0, so the next fill resumes right after them.
            fCurrentReadIndex = numOverflowBytes;

        }
        /**
         * Any remaining combination of read and write index is not expected.
         */
        else {
            Assertion.wilyAssert(false, "read index cannot be in the circular buffer when write index is in the tmp buffer: fCurrentReadIndex=" + 
            fCurrentReadIndex + ", fCurrentWriteIndex=" + fCurrentWriteIndex);
        }
        
        // The sample is the total held since the last compact. After that, only the leftover bytes
        // still count as unconsumed.
        sampleNumBytesRead(fNumBytesRead);
        fNumBytesRead = numOverflowBytes;
    }

    /**
     * Only for diagnostics. The caller passes messageCount and overflow just so they appear in the
     * text.
     */
    synchronized public String dumpBufferState(final int messageCount, final int overflow){
        final StringBuffer buffer = new StringBuffer(180);
        synchronized (buffer){
            buffer.append("Buffer size=").append(fBuffer.length);
            if (fTmpBuffer == null){
                buffer.append(", Tmp Buffer is null");
            }else{
                buffer.append(", Tmp Buffer size=").append(fTmpBuffer.length);
            }
            buffer.append(", Current Write Index=").append(fCurrentWriteIndex);
            buffer.append(", Current Read Index=").append(fCurrentReadIndex);
            buffer.append(", Number of Bytes Read=").append(fNumBytesRead);
            buffer.append(", Number of Messages=").append(messageCount);
            buffer.append(", Number of Overflow Bytes=").append(overflow);
        }
        return buffer.toString();
    }

    /**
     * Returns <code>true</code> if the distance between the read and write
     * index equals the given buffer size.
     * 
     * @param bufferSize
     * @return <code>true</code> if it is; <code>false</code> if not.
     */
    private boolean isCircularBufferFullFromOverflow(int bufferSize){
        // abs makes the distance the same in both directions. It is compared with the array length
        // to detect a buffer that is already full.
        final int numOverFlowBytes = (Math.abs(fCurrentReadIndex - fCurrentWriteIndex));
        if (numOverFlowBytes == bufferSize){
            return true;
        }

        return false;
    }

    /**
     * Records the number of bytes read since the last call to <code>compact()</code>,
     * resets, and sums up the data collected to determine a new buffer size to compact to.
     * The buffer is compacted to the rolling average of the accumulated maximum samples 
     * of incoming messages.
     *
     * @param currNumberBytesRead Current total number of bytes read from last call to <code>compact()</code>
     */
    private void sampleNumBytesRead(final int currNumberBytesRead){
        // Every tenth call, the rolling maximum is replaced by the average of the previous ten
        // samples. Between those calls it only rises to the largest sample seen.
        if (++fSampleCycleCount == fSampleSize){
            fRollingMaxNumBytesRead = fRollingTotalNumBytesRead / fSampleSize;
            fRollingTotalNumBytesRead = 0;
            fSampleCycleCount = 0;
        }

        fRollingTotalNumBytesRead += currNumberBytesRead;
        fRollingMaxNumBytesRead = Math.max(currNumberBytesRead, fRollingMaxNumBytesRead);
    }

    /**
     * NOT THREAD SAFE: reads share the owner's write index.
     */

    public static class CircularBufferInputStream extends InputStream
    {
        /**
         * The stream reads the owner's fields directly and moves fCurrentWriteIndex as it reads,
         * so it must not be used concurrently with fill or compact.
         */
        final CircularBuffer owner;

        private int fCurrBufferSize;
        private int fNumBytesToWrite;
        private int fNumBytesWritten;

        public CircularBufferInputStream(CircularBuffer buffer){
            owner = buffer;
        }

        public void update(final int overflow) {
            // The size is captured at prepare time, so a later fill cannot change which part of
            // the data counts as the circular array.
            fCurrBufferSize = owner.fBuffer.length;
            fNumBytesToWrite = owner.fNumBytesRead - overflow;
            fNumBytesWritten = 0;                
        }

        /**
         * Read a byte from the circular buffer, or from the tmp buffer once
         * the circular buffer has been consumed.
         */
        @Override
        public int read() throws IOException{
            if (fNumBytesWritten < fNumBytesToWrite){
                if (fNumBytesWritten < fCurrBufferSize){
                    // The write index wraps to 0 at the end of the circular array.
                    if (owner.fCurrentWriteIndex == fCurrBufferSize){
                        owner.fCurrentWriteIndex = 0;
                    }
                    fNumBytesWritten++;
                    return owner.fBuffer[owner.fCurrentWriteIndex++] & 0xFF;  
                }else{
                    // Once past the circular length, the stream reads from tmp position
                    // fNumBytesWritten minus length and stores it negated. After the
                    // post-decrement, compact sees minus the count of tmp bytes consumed.
                    owner.fCurrentWriteIndex = -(fNumBytesWritten - fCurrBufferSize);
                    fNumBytesWritten++;
                    final int val = owner.fTmpBuffer[-(owner.fCurrentWriteIndex--)];
                    return val & 0xFF;
                }
            }else {
                return -1;
            }
        }

        /**
         * Returns the number of bytes currently available to read from the 
         * circular buffer.  Allows callers of non blocking read() methods 
         * to function without hanging in a blocking read.
         */
        @Override
        public int available() throws IOException{
            // Remaining bytes allowed by prepare, so callers can drain without a blocking read.
            return fNumBytesToWrite - fNumBytesWritten;
        }
    }
}
