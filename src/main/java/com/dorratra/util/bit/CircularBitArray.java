package com.dorratra.util.bit;

import com.dorratra.wilyassert.Assertion;

import java.io.DataOutput;
import java.io.IOException;

/**
 *  A circular buffer that holds bit groups representing numeric values.
 */

public final class CircularBitArray
{

//
// Constructor(s).
//

/**
 *  Creates a new <code>CircularBitArray</code> (no arguments). Resizes as needed to
 *  contain the number of bits added using the <code>write</code> methods. This constructor
 *  is generally used when updating the array buffer on the fly. When instantiating from an
 *  existing <code>int[]</code>, use {@link #CircularBitArray(int[])}.
 */
public CircularBitArray ()
{
    fBuffer = null;
}


/**
 *  Creates a new <code>CircularBitArray</code>. The size argument is ignored; the buffer
 *  is allocated lazily on the first non-zero write.
 */
public CircularBitArray(int fBufferSize)
{
    fBuffer = null;
}


/**
 *  Creates a new <code>CircularBitArray</code> backed by the specified array.
 *  The cursors are set to the start of the array.
 */
public CircularBitArray (int[] fBuffer) 
{
    this.fBuffer = fBuffer;
}


//
// Access method(s).
//

/**
 *  Returns a reference to the internal buffer backing this <code>CircularBitArray</code>.
 */
public final int[] getBuffer () 
{
    return fBuffer;
}

/**
 *  Returns the number of bits used (as opposed to the capacity, <code>getBitLength ()</code>).
 */
public final int getUsedBits () 
{
    // Head and tail are bit positions; head behind tail means the data wraps past the end.
    int used = fHead - fTail;
    if (used < 0) used += getBitLength ();
    return used;
}

public final boolean UnitTestIsBufferNull () 
{
    if (fBuffer == null) return true;
    else return false;
}

/**
 *  Returns the internal array length in bits 
 */
public final int getBitLength () 
{
    if (fBuffer == null) {
        // With no buffer, capacity counts as unlimited, so zero bits can be skipped by just
        // advancing the head.
        return Integer.MAX_VALUE; // For lazy init as we only create the buffer on write.
    }
    else {
        return fBuffer.length << 5;
    }
}


/**
 *  Moves the cursor to the beginning of the internal array.
 *
 *  @return true if the array has data
 */
public final boolean resetReadCursor () 
{
    fReadCursor = fTail;
    if (fHead != fTail) {
        return true;
    }
    else {
        return false;
    }
}

/**
 *  Moves the tail to the current read cursor position.
 */
public void setTailToReadCursor ()
{
    if (fBuffer == null)
    {
        // Without a buffer there is no stored data, so positions are rebased to zero instead of
        // moving the tail.
        fHead -= fReadCursor;
        fReadCursor = 0;
    }
    else
    {
        fTail  = fReadCursor;
    }
}


/**
 * Allocates the buffer on the first non-zero write, and drops it again when it only holds zero bits.
 * While there is no buffer, zero writes only advance the head.
 * @return true if there is no buffer (or it was just dropped) and the write can be skipped.
 */
private final boolean lazyInit(long value) {
    if (fBuffer == null) { // Only trigger this with a non-zero value.
	    if (value != 0) {
		// Allocate enough ints to cover the bits skipped so far.
		int newInts = (fHead == 0) ? 1 : (((fHead - 1) >> 5) + 1);
		if (newInts < HunkSize)
		{
		    newInts = HunkSize;
		}
		else
		{
		    final int bitsToNextEvenBoundary = newInts & (GrowHunkSize - 1);
		    if (bitsToNextEvenBoundary != 0)
		    {
			newInts += (GrowHunkSize - bitsToNextEvenBoundary);
		    }
		}
		fBuffer = new int[newInts];
		return false;
	    }
    } else { // Check if we're going dead.
	final int bitLength = getBitLength();
	/* 
	 * We are dead buffer if exactly 93 bits are in use, all of them zero, and we don't want to set a value.
	 */
	if (value != 0 || fTail + 93 != (fHead + (fHead < fTail ? bitLength : 0))) {
	    return false;
	}
	// We will discard fTail.
	if (fTail < fHead) {
	    // If no data, fine, else try again.
	    if (!BitPacking.bitRangeIsZero(fBuffer, fTail, fHead - fTail)) {
		return false;
	    }
	} else {
	    // Check for zeros to the right.
	    final int rightZeroLength = bitLength - fTail;
	    // Both ranges have to be zero if there are values but we split the pages.
	    if (!BitPacking.bitRangeIsZero(fBuffer, fTail, rightZeroLength) || !BitPacking.bitRangeIsZero(fBuffer, 0, fHead)) {
		return false;
	    }
	}
	// Die:
	fBuffer = null;
	// Rebases cursors so the old tail becomes position 0; positions behind the tail are first
	// unwrapped by adding the old length.
	fReadCursor -= (fTail - (fReadCursor < fTail ? bitLength : 0));
	fHead -= (fTail - (fHead < fTail ? bitLength : 0));
	fTail = 0;
    }
    return true;
}

/**
 * Writes the specified bit length from a <code>long</code> value into the buffer. The <code>bitSize</code>
 * argument should not exceed 64 bits. Bits are added MSB-&gt;LSB. If a write runs past the end of the
 * backing array, the remaining low-order bits continue at the beginning.
 *  @param  bitSize Number of low-order bits to write from the specified value. This value should 
 *                  not be more than {@link java.lang.Long#SIZE}.
 *  @param  value   Value to write as a fixed-length bit group to the buffer.       
 */
public void writeLong (int bitSize, long value) 
{
    if (lazyInit(value)) {
	// Zero writes with no buffer advance the head only; readers then get zeros for these bits.
	fHead += bitSize;
	return;
    }
    this.ensureCapacity(bitSize);
    final int bitLength = getBitLength();
    // Where we would end up if there was no spillage:
    final int posEnd = fHead + bitSize; 
    if (posEnd <= bitLength) {
        BitPacking.writeLong(fBuffer, fHead, bitSize, value);
        // All the bits written, go to end:
        fHead += bitSize;
    }
    else {
        // We have to split:
        final int leftSize = bitLength - fHead;
        final int rightSize = bitSize - leftSize;
	// Write the left piece, get rid of the right:
        BitPacking.writeLong(fBuffer, fHead, leftSize, value >> rightSize);
	// Start filling up at the beginning:
	fHead = posEnd - bitLength;
        BitPacking.writeLong(fBuffer, 0, fHead, value);
    }
    Assertion.wilyAssert(fHead <= bitLength);
    // Head never stays equal to the capacity; it wraps to 0.
    if (fHead == bitLength) {
    	fHead = 0;
    }
}

/**
 * Write bits from the source int into this buffer.
 */
public void writeInt(int bitSize, int value) 
{
    if (lazyInit(value)) {
	fHead += bitSize;
	return;
    }
    this.ensureCapacity(bitSize);
    final int bitLength = getBitLength();
    // Where we would end up if there was no spillage:
    final int posEnd = fHead + bitSize; 
    if (posEnd <= bitLength) {
	BitPacking.writeInt(fBuffer, fHead, bitSize, value);
	// All the bits written, go to end:
	fHead += bitSize;
    }
    else {
	// We have to split:
	final int leftSize = bitLength - fHead;
	final int rightSize = bitSize - leftSize;
	// Write the left piece, get rid of the right:
	BitPacking.writeInt(fBuffer, fHead, leftSize, value >> rightSize);
	// Start filling up at the beginning:
	fHead = posEnd - bitLength;
	BitPacking.writeInt(fBuffer, 0, fHead, value);
    }
    assert (fHead <= bitLength);
    if (fHead == bitLength) {
	fHead = 0;
    }
}

/**
 * Packs an unsigned value as a variable-length bit group: a run of zero bits giving the width
 * of the length field, then the bit length of the value (whose leading bit is 1), then the value
 * without its leading 1 bit. The values 0 and 1 are written as a 1 bit followed by the value bit.
 */
public final void packUnsigned( long unsignedValue, boolean asCard) 
{
    // Format for 0 and 1 is "1" then the value bit; a reader sees no leading zeros and so a
    // zero-length field.
    if (unsignedValue == 0 || unsignedValue == 1) {
        // Tiny values: a single marker bit followed by the value bit.
        this.writeInt(1, 1);
        this.writeInt(1, (int) unsignedValue);
        return;
    }

    // [ How many bits do we have to represent the value? ]
    int unsignedValueBitLength = 1;
    long tempValue = unsignedValue;

    // Bit length of the value: 5 (binary 101) gives 3.
    while ( (tempValue >>>= 1) != 0x0L ) { 
        ++unsignedValueBitLength;
    }

    // [ How many bits do we need to express the size of the counter? ]
    int counterBitLength = 0;
    int tempLength = unsignedValueBitLength;

    // floor(log2) of the bit length; for length 3 this is 1, so the output is 0, then 11, then 01.
    while ( (tempLength >>>= 1) != 0x0 ) { 
        ++counterBitLength;
    }
 
    Assertion.wilyAssert( counterBitLength > 0 );
    
    // Writes counterBitLength zero bits announcing the width of the length field.
    this.writeInt(counterBitLength, 0);
    
    // Writes the bit length of the value; its leading bit is always 1.
    this.writeInt(counterBitLength + 1, unsignedValueBitLength);
    
    // Writes the value without its leading 1 bit.
    this.writeLong(--unsignedValueBitLength,  
                (unsignedValue & ~((long) 0x1 << unsignedValueBitLength)));

}

public final void packUnsigned( int unsignedValue, boolean asCard) 
{
    // Masks so negative ints are packed as their 32-bit unsigned value.
    packUnsigned(0x00000000FFFFFFFFL & unsignedValue, asCard);
}

/**
 *  Reads <code>bitSize</code> bits into an <code>int</code> value.
 */
public int readInt (int bitSize) 
{
    if (fBuffer == null) {
        fReadCursor += bitSize;
        return 0;
    }
    final int bitLength = getBitLength();
    // We may spill over, compute the new cursor position regardless: 
    final int cursorPosition = fReadCursor + bitSize;
    int readValue;
    if (cursorPosition <= bitLength) {
        // Normal case, just read the range and move the cursor:
        readValue = BitPacking.readInt(fBuffer, fReadCursor, bitSize);
        fReadCursor = cursorPosition;
    }
    else {
        // We have to read 2 pieces from the end and beginning and assemble them:
        final int leftSize = bitLength - fReadCursor;
        // A read that passes the array end joins the high piece from the end with the low piece
        // from the start.
        readValue = BitPacking.readInt(fBuffer, fReadCursor, leftSize) << (bitSize - leftSize);
	fReadCursor = cursorPosition - bitLength;
        readValue |= BitPacking.readInt(fBuffer, 0, fReadCursor);
    }
    if (fReadCursor == bitLength) {
        fReadCursor = 0;
    }
    return readValue;
}


/**
 *  Reads <code>bitSize</code> bits into a <code>long</code> value.
 */
public final long readLong (int bitSize) 
{
    if (fBuffer == null) {
        fReadCursor += bitSize;
        return 0;
    }
    // We may spill over, compute the new cursor position regardless: 
    final int cursorPosition = fReadCursor + bitSize;
    final int bitLength = getBitLength();
    long readValue; 
    if (cursorPosition <= bitLength) {
        // Normal case, just read the range and move the cursor:
        readValue = BitPacking.readLong(fBuffer, fReadCursor, bitSize);
        fReadCursor = cursorPosition;
    }
    else {
        // We have to read 2 pieces from the end and beginning and assemble them:
        final int leftSize = bitLength - fReadCursor;
        readValue = BitPacking.readLong(fBuffer, fReadCursor, leftSize) << (bitSize - leftSize);
	fReadCursor = cursorPosition - bitLength;
        readValue |= BitPacking.readLong(fBuffer, 0, fReadCursor);
    }
    if (fReadCursor == bitLength) {
        fReadCursor = 0;
    }
    return readValue;
}

/**
 * Unpacks arbitrary precision value previously packed as an unsigned value with <code>packUnsigned ()</code>. 
 */
public long unpackUnsigned (boolean asCard) 
{    
    // Read in the bit count for the size of the length of the number :

    int length = 0;
    while (0x0 == this.readInt(1) ) {
        ++length;
    }

    // Shortcut for the simple case of 0 or 1.
    if (length == 0) {
        return this.readInt(1);  // Read out the value bit.
    }
    // The length field has an implicit leading 1.
    int markerPlacement = (0x1 << length) | this.readInt(length);
    int readLength = markerPlacement - 1;
    // The value's leading 1 was dropped on write and is restored here.
    long unsignedValue = (0x1L << readLength) | this.readLong( readLength);
    return unsignedValue;
  
}



//
// Protected method(s).
//

/**
 *  Always called before an operation requiring space.
 */
private final void ensureCapacity(int bitSize) {
    // Calculate free space in fBuffer, keeping one bit unused:
    int free = fTail - fHead - 1;
    if (free < 0) {
	free += this.getBitLength();
    }
    // If free < toWrite, then we need to expand.
    if (free < bitSize) {
	this.expandBits(bitSize);
    }
}

private void expandBits (int bitSize) 
{
    int newInts;
    // An unwrapped buffer that is a multiple of the external hunk grows by a whole hunk;
    // otherwise grow by just enough, rounded up to the grow hunk.
    if (fTail == 0 && (fBuffer.length & (ExternalAllocHunk - 1)) == 0) { 
        newInts = ExternalAllocHunk;
    }
    else {
        newInts = ((bitSize + 31) >> 5) + kSlop;
        final int bitsToNextEvenBoundary = newInts & (GrowHunkSize - 1);
        if (bitsToNextEvenBoundary != 0) {
            newInts += (GrowHunkSize - bitsToNextEvenBoundary);
        }
    }
    final int newSize = fBuffer.length + newInts;

    final int[] newBuffer = new int[newSize];
    
    // Tail position in 32 bit words.
    final int tail = fTail >> 5;
    Assertion.wilyAssert(newBuffer != null);
    if (fTail < fHead) {
        // Normal (non-circular) case.
        // tail has to be converted to 32bit words, then there are (head-1) word conversions as indices and then
	// 1 more words to be sure we get them.
        System.arraycopy(fBuffer, tail, 
            newBuffer, tail, ((fHead - 1) >> 5) - tail + 1);
    }
    else {
        // Wrapped case: the head segment stays, the tail segment moves to the end of the new buffer.

        // (1) Copy over the head: 
        if (fHead != 0) {
            System.arraycopy(fBuffer, 0, newBuffer, 0, ((fHead - 1) >> 5) + 1);
        }

        // (2) Copy over the tail: 
        System.arraycopy(fBuffer, tail, newBuffer, tail + newInts, fBuffer.length - tail);

        // Point at the shuffled tail data:
        final int newBits = newInts << 5;
	
	// A cursor in the tail segment moves with it.
        if (fReadCursor >= fTail) {
            // Bit positions at or past the old tail shift by the number of added bits.
            fReadCursor += newBits;
        }
	// Ditto tail.
        fTail += newBits;
    }
    fBuffer = newBuffer;
}

public void writeTo (DataOutput out) throws IOException 
{
	// Writes the used bits from tail to head as bytes, MSB first; the last byte is padded with zeros.
	final int used = getUsedBits ();
	final int bitLength = getBitLength ();
	for (int done = 0; done < used; done += Byte.SIZE)
	{
		final int count = Math.min (Byte.SIZE, used - done);
		int value = 0;
		for (int bit = 0; bit < count; ++bit)
		{
			value <<= 1;
			if (fBuffer != null)
			{
				int pos = fTail + done + bit;
				if (pos >= bitLength) pos -= bitLength;
				value |= BitPacking.readInt (fBuffer, pos, 1) & 1;
			}
		}
		out.write (value << (Byte.SIZE - count));
	}
}

//
// Unit test.
//

/**
 *  Returns the difference between the total memory and free memory.
 */
public static long usedMem(Runtime runtime) 
{
    return runtime.totalMemory() - runtime.freeMemory();
}

/**
 *  Runs the garbage collector until no further memory is freed.
 */
public static void runGC(Runtime runtime) 
{
    // Repeat a few times to make sure we've collected as much as possible:
    for(int i=0; i<4; ++i) {
        long heapUsed = usedMem(runtime);
        long heapUsed0 = Long.MAX_VALUE;
        // Keep going until we're not freeing anything:
        for(int nTries=0; heapUsed < heapUsed0 && nTries<500; ++nTries) {
            runtime.runFinalization();
            runtime.gc();
            Thread.currentThread().yield();
            heapUsed0 = heapUsed;
            heapUsed = usedMem(runtime);
        }
    }
}

/**
 *  Measures the memory used per instance.
 */
public static void main(String[] args) 
{
    Runtime runtime = Runtime.getRuntime();
    runGC(runtime);

    final int numStructs = 100000;
    CircularBitArray[] test = new CircularBitArray[numStructs];

    // Create one instance first so its one-time costs aren't counted in the measurement.
    new CircularBitArray();
    
    runGC(runtime);
    long before = usedMem(runtime);

    for (int i=0; i<test.length; i++) {
        test[i] = new CircularBitArray();
     }
    runGC(runtime);
    long after = usedMem(runtime);

    System.out.println(
        "Structure size: " + ((double) (after - before))/numStructs);
}

//
// Static data.
//

public static final int HunkSize = 16; // So we save thunks.
/**
 * Growth is rounded to multiples of this many ints, which is 128 bits.
 */
public static final int GrowHunkSize = 4; // But we need to grow in even multiples of 128 for the final part.
private static final int kMaxElements = 32;
public static final int ExternalAllocHunk = 16384; 
private static final int kSlop = 2; // To handle growing one whole int into it in a circular situation.

//
// Instance data.
//

public int[] fBuffer;          // Backing buffer.
public int fHead;             // Next write position.
public int fTail;             // Start of the unread data.
public int fReadCursor;       // Read cursor.
}
