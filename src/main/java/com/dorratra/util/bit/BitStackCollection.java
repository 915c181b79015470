package com.dorratra.util.bit;

/**
 * Cursors are long arrays whose low 6 bits hold a bit position within a long and whose higher bits
 * hold a long index.
 */
public abstract class BitStackCollection
{
	public static final int kLongSIZE = 64;
	public static final int kIntegerSIZE = 32;
	public static final int kBitsPerLongShift = 6;


	/**
	 * How many bits are left in the long under the cursor.
	 * @param cursorVal cursor value obtained with getCursor
	 * @return value between 0 and 63
	 */
	public static final int bitsLeftInLongUnderTheCursor( long cursorVal )
	{
		// The cast applies before the mask; the result is still cursorVal mod 64.
		return (int) cursorVal & 63;
	}


	/**
	 * newPosition is expected to be between 0 and 63; larger values would overwrite the long index
	 * bits.
	 */
	public static final long adjustBitsLeftInLongUnderTheCursor( long cursorVal, int newPosition )
	{
		return ( cursorVal & ( ~63L ) ) | newPosition;
	}


	/**
	 * Obtain a cursor into the blob.
	 * @return cursor array for use in compression methods (setCursorToTop, readLong, etc.)
	 */
	public abstract long[] getCursor();


	/**
	 * Move the cursor point to the stack N, given by stackID.
	 * @param stackID stack the cursor should move to
	 * @param cursor cursor description
	 */
	public abstract void setCursorToStack( int stackID, long[] cursor );


	/**
	 * Obtain the stack ID to which this cursor is pointing.
	 * @param cursor cursor description
	 */
	public abstract int getCursorStack( long[] cursor );


	/**
	 * Set the implicit cursor to the top of the stack.
	 * @param cursor cursor description
	 */
	public abstract void setCursorToTop( long[] cursor );


	/**
	 * Push some bits to the stack.
	 * @param bitLen number of bits to push
	 * @param valueUL value to push
	 * @param stackID stack offset to pushed value
	 */
	public abstract void pushLong( int bitLen, long valueUL, int stackID );


	/**
	 * Test whether a cursor value is at the bottom of its stack.
	 * @param cursorValue description of cursor.
	 * @return true if the cursor is at the bottom of the stack.
	 */
	public abstract boolean atStackBottom( long cursorValue );


	/**
	 * Read some bits from a cursor position.  This method moves cursor to reflect it's new bit position.
	 * @param bitLen number of bits to read
	 * @param cursor cursor description (contains info about properties of this cursor),
	 * cursor is updated to reflect the new read position.
	 * @return LONG value of the bits read
	 * @throws ArrayIndexOutOfBoundsException note that any attempt to access a bit beyond the END of
	 * the blob will result in a runtime exception.
	 */
	public abstract long readLong( int bitLen, long[] cursor ) throws ArrayIndexOutOfBoundsException;
}
