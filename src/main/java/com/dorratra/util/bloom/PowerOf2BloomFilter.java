package com.dorratra.util.bloom;

import com.dorratra.utilities.properties.Messages;

/**
 * Implements a generic capacity-based bloom filter. Note that since this uses
 * a hash value, this is prone to the same repeated-value anomalies
 * that are a potential issue with checksums.
 *
 */
public final class PowerOf2BloomFilter
{
	/**
	 * Rounds the size up to a power of two so a mask can stand in for a modulo; 1879048192 is the
	 * largest accepted, and 1000 gives a 1024-bit mask of 1023 and 32 words.
	 */
	public PowerOf2BloomFilter(final int filterSize)
	{
		if(filterSize > 1879048192)
			throw new IllegalArgumentException(Messages.getString("PowerOf2BloomFilter.FilterSizeError_Log")); //$NON-NLS-1$

		long p2FilterSize = 1;

		//Find the next power of two above the filter size.
		while(p2FilterSize < filterSize)
			p2FilterSize <<= 1;

		fFilterMask = (int)(p2FilterSize-1);
		//At least one word, so sizes below 32 bits still have storage.
		fFilter = new int[(int)Math.max(1, p2FilterSize>>5)];
	}

	public void add(final Object obj)
	{
		// One bit per object: the low hash bits pick a word (upper bits) and a bit within it (low
		// five). A negative hash still lands in range after masking.
		final int hashCode = obj.hashCode() & fFilterMask;
		final int arrayIndex = hashCode>>5;
		final int bitIndex = hashCode & 0x1F;

		fFilter[arrayIndex] |= (1<<bitIndex);
	}

	public boolean contains(final Object obj)
	{
		final int hashCode = obj.hashCode() & fFilterMask;
		final int arrayIndex = hashCode>>5;
		final int bitIndex = hashCode & 0x1F;

		// A set bit means "possibly added"; a clear bit means never added.
		if((fFilter[arrayIndex] & (1<<bitIndex)) != 0)
			return true;
		else
			return false;
	}

	private int[] fFilter;
	private int fFilterMask;
}
