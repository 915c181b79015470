package com.dorratra.util.bit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * SimpleBitStack is a single bit stack backed by a long array.
 */
public final class SimpleBitStack extends BitStackCollection implements Serializable
{
	/**
	 * The stack grows upward from bit 0; pushes OR into this array, so it must start zeroed.
	 */
	protected long[] m_blob;
	/**
	 * Bit count from bit 0 of m_blob[0]; its high bits select the long and its low 6 bits select
	 * the bit.
	 */
	private long m_stackTop;		// stored as bits to easy moving
	private int m_bottomIdx;		// lowest 64-bit offset in m_blob


	public SimpleBitStack( int len )
	{
		m_blob = new long[len];
		m_stackTop = 0;
	}


	/**
	 * The last element of blob holds the stack top, the layout that getStackCopy produces.
	 */
	public SimpleBitStack( long[] blob, int blobLength )
	{
		m_blob = blob;
		m_stackTop = blob[blobLength - 1];
	}


	/**
	 * Since this is just one large stack, setCursorToStack sets the same cursor regardless of the params!
	 * @param stackID ignored
	 * @param cursor cursor to set to the top of the stack
	 */
	public final void setCursorToStack( int stackID, long[] cursor )
	{
		cursor[0] = m_stackTop;
	}


	public final int getCursorStack( long[] cursor )
	{
		return 0;
	}


	public final boolean atStackBottom( long cursorValue )
	{
		// An empty stack means cursor bit offset 0.
		if( cursorValue == 0 )
			return true;
		else
			return false;
	}


	public final void alterStack( long newTop, long newStackBottom )
	{
		m_stackTop = newTop;
		// Converts a bit offset to a long index; writeObject does not write longs below it.
		m_bottomIdx = (int) ( newStackBottom >>> kBitsPerLongShift );
	}


	/**
	 * Obtain a cursor into the blob.
	 * @return cursor array for use in compression methods (setCursorToTop, readLong, etc.)
	 */
	public final long[] getCursor()
	{
		long[] cursor = new long[1];
		cursor[0] = m_stackTop;
		return cursor;
	}


	/**
	 * Move the cursor point to the top of the stack.
	 * @param cursor cursor description
	 */
	public final void setCursorToTop( long[] cursor )
	{
		cursor[0] = m_stackTop;
	}


	/**
	 * Push some bits to the stack.
	 * @param numBits number of bits to push
	 * @param value value to push
	 * @param stackID Ignored since there is only one stack
	 */
	public final void pushLong( int numBits, long value, int stackID )
	{
		int arrayIndex = (int) ( m_stackTop >>> kBitsPerLongShift );
		int bitPosition = (int) ( m_stackTop & 63L );

		// Write to the destination array at the destination bit offset
		// First get the bit pattern into the proper spot
		m_blob[arrayIndex] |= value << bitPosition;

		// Handle a bit-crossing write, remaining (unshifted) bits to right
		int bitsUsedInFirstLong = 64 - bitPosition;
		// The value spans two longs; its high bits go into the next element.
		if( numBits > bitsUsedInFirstLong )
		{
			m_blob[arrayIndex + 1] |= value >>> bitsUsedInFirstLong;
		}

		m_stackTop += numBits;
	}


	public final long readLong( int numBits, long[] cursor ) throws ArrayIndexOutOfBoundsException
	{
		long bitIndex = cursor[0];

		// Reads go downward from the cursor, so at least numBits bits must lie below it.
		if( bitIndex < numBits )
		{ // not enough bits left below the cursor
			throw new ArrayIndexOutOfBoundsException();
		}

		int arrayIndex = (int) ( ( bitIndex - 1 ) >>> kBitsPerLongShift );
		// Bits held in this long below the cursor, in the range 1..64, so a cursor on a 64-bit
		// boundary reads the previous long in full.
		int bitPosition = (int) ( ( bitIndex - 1 ) & 63 ) + 1;
		// How many bit positions we should shift down to get the lowest valid offset of the read
		int lastValidBitInLong = bitPosition - numBits;

		// left-shift to clear unwanted bits on the left and fix the problem where ">>>" returns a zero when it should be negative
		int leftShift = 64 - bitPosition;
		// The left shift removes bits above the cursor before the unsigned right shift aligns the
		// field.
		long value = ( m_blob[arrayIndex] << leftShift ) >>> ( leftShift + lastValidBitInLong );

		// Get the rest of the bits?
		if( lastValidBitInLong < 0 )
		{
			// Remaining low bits are the top bits of the long below.
			value |= m_blob[arrayIndex - 1] >>> ( 64 + lastValidBitInLong );
		}

		// Move the cursor down past the bits read
		cursor[0] = bitIndex - numBits;

		return value;
	}


	public final long unpackEliasDelta( boolean decodeZero, long[] cursor ) throws ArrayIndexOutOfBoundsException
	{
		// Elias-delta decode reading downward: unary zeros, the length, then the value bits below
		// the implicit leading 1.
		int availableBitsInThisLong = (int) cursor[0] & 63;	// low bits are the number of available bits
		int arrayIndex = (int) ( cursor[0] >>> kBitsPerLongShift );
		if( availableBitsInThisLong == 0 )
		{
			--arrayIndex;
			availableBitsInThisLong = 64;
		}

		int msbOfMSB = availableBitsInThisLong;
		// Left-align the unread bits so the MSB can be tested by sign.
		long bits = m_blob[arrayIndex] << ( 64 - availableBitsInThisLong );

		// Get raw argument bits
		while( bits >= 0 && availableBitsInThisLong >= 0 )
		{
			availableBitsInThisLong--;
			bits = bits << 1;	// Strip out the MSB
		}

		// The unary run ran past this long and continues in the next lower one.
		if( bits >= 0 )
		{
			bits = m_blob[--arrayIndex];
			availableBitsInThisLong = 64;
			msbOfMSB += 64;
			while( bits >= 0 && availableBitsInThisLong >= 0 )
			{
				availableBitsInThisLong--;
				bits = bits << 1;	// Strip out the MSB
			}
		}

		msbOfMSB -= availableBitsInThisLong;

		// A 1 bit right away takes the short path: 1 is decoded, or with decodeZero one more bit
		// selects 0 or 1.
		if( msbOfMSB == 0 )
		{
			availableBitsInThisLong--;	// strip out bit
			if( decodeZero )
			{
				bits = bits << 1;
				if( availableBitsInThisLong == 0 )
				{
					bits = m_blob[--arrayIndex];
					availableBitsInThisLong = 64;
				}
				availableBitsInThisLong--;	// Strip out bit
				if( bits >= 0 )
				{	// a clear bit here decodes as zero
					cursor[0] = ( ( (long) arrayIndex ) << kBitsPerLongShift ) | availableBitsInThisLong;
					return 0;
				}
			}
			cursor[0] = ( ( (long) arrayIndex ) << kBitsPerLongShift ) | availableBitsInThisLong;
			return 1;
		}

		msbOfMSB++;
		// The top msbOfMSB bits hold the length, and their top bit is the run terminator.
		int msbOfValue = (int) ( bits >>> ( 64 - msbOfMSB ) );

		if( msbOfMSB <= availableBitsInThisLong )
		{
			availableBitsInThisLong -= msbOfMSB;
			bits = bits << msbOfMSB;
		}
		else
		{
			// Handle splitup word
			int bitsInNextLong = msbOfMSB - availableBitsInThisLong;
			bits = m_blob[--arrayIndex];
			availableBitsInThisLong = 64;
			// The length field is split across longs, so its low bits come from the lower long.
			msbOfValue |= (int) ( bits >>> ( 64 - bitsInNextLong ) );
			availableBitsInThisLong -= bitsInNextLong;
			bits = bits << bitsInNextLong;
		}

		msbOfValue--;

		long valueToReturn = bits >>> ( 64 - msbOfValue );
		availableBitsInThisLong -= msbOfValue;

		if( availableBitsInThisLong < 0 )
		{
			// We hit a boundary
			availableBitsInThisLong += 64;
			// The value bits cross into the lower long.
			valueToReturn |= m_blob[--arrayIndex] >>> availableBitsInThisLong;
		}

		cursor[0] = ( ( (long) arrayIndex ) << kBitsPerLongShift ) | availableBitsInThisLong;
		return ( 1L << msbOfValue ) | valueToReturn;
	}


	protected final long[] getStackCopy()
	{
		long[] copyBlob = new long[m_blob.length + 1];	// extra space for the stack top
		System.arraycopy( m_blob, 0, copyBlob, 0, m_blob.length );
		copyBlob[m_blob.length] = m_stackTop;
		return copyBlob;
	}


	public void writeObject( ObjectOutputStream out ) throws IOException
	{
		// Stores the size relative to m_bottomIdx; readObject rebuilds the blob from index 0.
		long size = m_stackTop - ( m_bottomIdx << kBitsPerLongShift );
		out.writeLong( size );		// Compact current size
		// Starts at the long holding the size's top bit and writes longs top-down; readObject
		// fills them back in the same order.
		for( int i = m_bottomIdx + (int) ( size >>> kBitsPerLongShift ); i >= m_bottomIdx; i-- )
		{	// from the top 64-bit offset down to the bottom
			out.writeLong( i < m_blob.length ? m_blob[i] : 0L );
		}
	}


	public void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
	{
		m_stackTop = in.readLong();
		// Rebuilds dataLen+1 longs, so the count read must match the count writeObject wrote.
		int dataLen = (int) ( m_stackTop >>> kBitsPerLongShift );

		m_blob = new long[dataLen + 1];
		for( int i = dataLen; i >= 0; i-- )
		{
			m_blob[i] = in.readLong();
		}
	}
}
