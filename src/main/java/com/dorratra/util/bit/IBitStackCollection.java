package com.dorratra.util.bit;

/**
 * IBitStackCollection is a collection of bit stacks.  Bits are pushed onto a stack
 * and read back through cursors, which move down the stack as bits are read.
 */
public interface IBitStackCollection
{
	/**
	 * 2^6 = 64 bits per long.
	 */
	int kBitsPerLongShift = 6;

	/**
	 * Obtain a cursor into the blob.
	 * @return cursor array for use in compression methods (setCursorToTop, readLong, etc.)
	 */
	long[] getCursor();


	/**
	 * Move the cursor point to the stack N, given by stackID.
	 * @param stackID stack the cursor should move to
	 * @param cursor cursor description
	 */
	void setCursorToStack( int stackID, long[] cursor );


	/**
	 * Obtain the stack ID to which this cursor is pointing.
	 * @param cursor cursor description
	 * @return the stackID for this cursor
	 */
	int getCursorStack( long[] cursor );


	/**
	 * Set the implicit cursor to the top of the stack.
	 * @param cursor cursor to set
	 */
	void setCursorToTop( long[] cursor );


	/**
	 * Push some bits to the stack.
	 * @param bitLen number of bits to push
	 * @param valueUL value to push
	 * @param stackID stack offset to pushed value
	 */
	void pushLong( int bitLen, long valueUL, int stackID );


	/**
	 * Read some bits from a cursor position.  This method moves cursor to reflect it's new bit position.
	 * @param bitLen number of bits to read
	 * @param cursor cursor description (contains info about properties of this cursor),
	 * cursor is updated to reflect the new read position.
	 * @return LONG value of the bits read
	 * @throws ArrayIndexOutOfBoundsException note that any attempt to access a bit beyond the END of
	 * the blob will result in a runtime exception.
	 */
	long readLong( int bitLen, long[] cursor ) throws ArrayIndexOutOfBoundsException;
}
