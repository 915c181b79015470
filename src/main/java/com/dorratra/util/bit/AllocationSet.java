package com.dorratra.util.bit;

import java.util.Arrays;

/**
 * <b>AllocationSet</b> is used to find and set free bits from a bit blob.
 * Free bits are stored as 1s and allocated bits as 0s.
 */
public final class AllocationSet
{
	/**
	 * Shift equivalent of dividing by 64 bits per long.
	 */
	private static final int kBitsPerLongDivisor = 6;

	/**
	 * Each long holds 64 slots; a 1 bit means free and a 0 bit means allocated.
	 */
	private long[]		m_allocSet;
	private int			m_numAllocs;
	private long		m_seed;						// Used to locate random free area in set


	/**
	 * Capacity is storageSizeBits * 64 bits, because one long is created per unit; for example, 4
	 * units give 256 allocatable bits.
	 */
	public AllocationSet( int storageSizeBits )
	{
		// One long of storage is allocated per storage size unit.
		m_allocSet = new long[ storageSizeBits ];

		//  Clearing the set makes all currently existing bits free.
		clear();

		// Fixed starting seed for the pseudorandom search start
		m_seed = 1234567890;
	}


	/**
	 * Once clear is called, all bits in allocation set are free to be set.
	 */
	public final synchronized void clear()
	{
		// Clear allocation bitset (set all values to 1)
		Arrays.fill( m_allocSet, 0xFFFFFFFFFFFFFFFFL );
		m_numAllocs = 0;
	}


	/**
	 * Locate a free bit, set it, and return it's value.
	 * @return index of the bit that was set, or -1 if no free bit is available
	 */
	public final synchronized int findFreeBitAndSet()
	{
		// Capacity check: length << 6 is the total bit count, so once every bit is counted as
		// allocated the set reports -1.
		if( m_numAllocs >= m_allocSet.length << kBitsPerLongDivisor )
		{
			return -1;
		}
		m_numAllocs++;			// Update number of allocations

		// 48-bit linear congruential step (multiplier 0x5deece66d, increment 11, mask of 48 bits),
		// so the seed is never negative and the modulo below never yields a negative index.
		m_seed = ( m_seed * 0x5deece66dL + 0xb ) & 0xffffffffffffL;	// Generate new seed value
		// Start the scan at a pseudorandom long so allocations spread over the set; the scan runs
		// to the end, then wraps around to the start.
		int segID = (int) ( m_seed % m_allocSet.length );

		// Find an allocation block
		for( int iter = segID; iter < m_allocSet.length; iter++ )
		{
			// A nonzero long still has at least one free (1) bit.
			if( m_allocSet[iter] != 0 )
			{
				return setBitWithinLong( iter );
			}
		}

		for( int iter2 = 0; iter2 < segID; iter2++ )
		{
			if( m_allocSet[iter2] != 0 )
			{
				return setBitWithinLong( iter2 );
			}
		}

		// Reached only when m_numAllocs disagrees with the bits, for example after setBit or
		// freeBit were called on wrong bits.
		return -1;
	}


	/**
	 * Precondition: m_allocSet[longID] is nonzero. Clears its highest set bit and returns the
	 * global bit index longID*64 + bit.
	 */
	private final int setBitWithinLong( int longID )
	{
		// First we locate the highest free bit within the long
		long segLong = m_allocSet[longID];
		// Binary search for the highest set bit: each step keeps the larger half that still has a
		// bit set. For example, 0x10 ends with bitIndex 4.
		int bitIndex = segLong >>> 32 != 0 ? 32 : 0;
		int newBI;

		if( segLong >>> ( newBI = bitIndex + 16 ) != 0 )
		{
			bitIndex = newBI;
		}
		if( segLong >>> ( newBI = bitIndex + 8 ) != 0 )
		{
			bitIndex = newBI;
		}
		if( segLong >>> ( newBI = bitIndex + 4 ) != 0 )
		{
			bitIndex = newBI;
		}
		if( segLong >>> ( newBI = bitIndex + 2 ) != 0 )
		{
			bitIndex = newBI;
		}
		if( segLong >>> ( newBI = bitIndex + 1 ) != 0 )
		{
			bitIndex = newBI;
		}

		// Unset the bit
		m_allocSet[longID] = segLong & ( ~( 1L << bitIndex ) ); // unset the bit
		// Global index: for example, long 2, bit 5 gives 133.
		return ( longID << kBitsPerLongDivisor ) + bitIndex;
	}


	/**
	 * Set a bit.  bitID must be an unallocated bit.
	 * @param bitID bitID to alloc.
	 */
	public final synchronized void setBit( int bitID )
	{
		// The counter is not checked against the current bit state, so setting an
		// already-allocated bit overcounts.
		m_numAllocs++;							// update number of allocations

		// Java masks a long shift count to its low 6 bits, so 1L << bitID selects bit bitID % 64
		// within long bitID/64.
		m_allocSet[bitID >>> kBitsPerLongDivisor] &= ~( 1L << bitID );
	}


	/**
	 *  Free a bit.  bitID must be a allocated bit.
	 * @param bitID bitID to free.
	 */
	public final synchronized void freeBit( int bitID )
	{
		// Freeing a bit that is already free still decrements the count.
		m_numAllocs--;
		m_allocSet[bitID >>> kBitsPerLongDivisor] |= ( 1L << bitID );
	}


	/**
	 * Return the number of allocated bits.  This number is maintained internally.
	 * @return number of allocated bits.
	 */
	public final synchronized int cardinality()
	{
		return m_numAllocs;
	}


	/**
	 * Query if a bit is set.
	 * @param bitID bit to check.
	 * @return true if the bit is set, else false.
	 */
	public final synchronized boolean isSet( int bitID )
	{
		// "Set" means allocated, which is stored as 0, so a clear bit returns true.
		if( ( m_allocSet[bitID >>> kBitsPerLongDivisor] & ( 1L << bitID ) ) == 0 )
		{
			return true;
		}

		return false;
	}


	/**
	 * Compare this AllocationSet with the test set to be sure they are equal.
	 * This method is used for debug only.
	 * @param test Other AllocationSet to compare against.
	 * @return true if the set bits of this AllocationSet equals the set bits of the test set.
	 */
	public final boolean debugBitsAreEqual( AllocationSet test )
	{
		// This read is not synchronized, unlike the other accessors.
		return Arrays.equals( m_allocSet, test.m_allocSet );
	}
}
