package com.dorratra.util.bit;

/**
 * For lack of a better name.
 * BitPack is a collection of static methods used to read and write bits
 * to and from various data structures.  There is a reader and a writer
 * for each data structure and data writing size.
 *
 * BitPack can read data in a byte or an int format only, but unlimited
 * bits wide.
 */
public class BitPacking
{
	/**
	 * kBitMask[n] holds the low n bits set, for n from 0 to 8.
	 */
	static int kBitMask[] =
	{
		0, 1, 3, 7, 15, 31, 63, 127, 255
	};

	// Index into this by byte's value, not a signed number
	private final static int kNumberOfBits[] = new int[256];
	/**
	 * Builds bit lengths in which 0 counts as 1 bit: 0 and 1 give 1, 2..3 give 2, 4..7 give 3, and
	 * so on up to 255, which gives 8.
	 */
	static
	{
		int b = 1;
		for( int i = 0; i < 256; i++ )
		{
			if( i == ( 1 << b ) )
			{
				b++;
			}
			kNumberOfBits[i] = b;
		}
	}


	/**
	 * Returns the number of bits it takes to store val  index 0 has a value of 1.
	 * @param val byte value
	 * @return number of bits contained by val
	 */
	public static int bitLengthOfByte( int val )
	{
		// val must be between 0 and 255; a negative byte value needs & 255 first.
		return kNumberOfBits[val];
	}


	/**
	 * Returns the number of bits it takes to store val, index 0 has a value of 1.
	 */
	public static int bitLengthOfInt( int val )
	{
		int tmp;

		// Uses the highest nonzero byte; for example, 0x1234 gives 8 + len(0x12) = 8 + 5 = 13.
		if( ( tmp = ( val >>> 24 ) & 255 ) != 0 )
			return 24 + kNumberOfBits[tmp];
		else if( ( tmp = ( val >>> 16 ) & 255 ) != 0 )
			return 16 + kNumberOfBits[tmp];
		else if( ( tmp = ( val >>> 8 ) & 255 ) != 0 )
			return 8 + kNumberOfBits[tmp];
		else
			return kNumberOfBits[val & 255];
	}


	/**
	 * Returns the number of bits it takes to store val, index 0 has a value of 1.
	 */
	public static int bitLengthOfLong( long val )
	{
		int tmp;

		// The & with -1 does nothing; any nonzero high word, including a negative one, goes to
		// bitLengthOfInt.
		if( ( tmp = (int) ( val >>> 32 ) & 0xFFFFFFFF ) != 0 )
			return 32 + bitLengthOfInt( tmp );
		else
		{
			tmp = (int) ( val & 0xFFFFFFFF );
			return bitLengthOfInt( tmp );
		}
	}


	/**
	 * Determines the int32 buffer size to hold numBits bits.
	 * @param numBits numbers of bits to be used
	 * @return int32 size of an int[] to hold those bits.
	 */
	public static int getIntBufferSize( int numBits )
	{
		// Rounds up to whole ints; for example, 33 bits need 2 ints.
		return ( numBits + 31 ) >>> 5;
	}


	/**
	 * Write bytes into an int32 buffer.
	 * Performance of this function is not optimized, it simply writes one byte at a time.
	 * @param dst destination to write data
	 * @param bitIndex dst bit index to write data
	 * @param bytes bytes to write
	 */
	public static void writeBytes( int dst[], int bitIndex, byte bytes[] )
	{
		for( int iter = 0; iter < bytes.length; iter++ )
		{
			// Sign extension of negative bytes is harmless here, because writeInt keeps only the
			// low bitLength bits.
			writeInt( dst, bitIndex, 8, (int) bytes[iter] );
			bitIndex += 8;
		}
	}


	/**
	 * Reads an array of bytes written with writeBytes
	 * @param src src data
	 * @param bitIndex bitoffset of src
	 * @param numBytes number of bytes to read
	 * @return array of bytes from src
	 */
	public static byte[] readBytes( int src[], int bitIndex, int numBytes )
	{
		byte[] bytes = new byte[numBytes];

		for( int iter = 0; iter < numBytes; iter++ )
		{
			bytes[iter] = (byte) readInt( src, bitIndex, 8 );
			bitIndex += 8;
		}

		return bytes;
	}


	/**
	 * Writes bitLength bits of val to int array dst at index bitIndex.
	 * @param dst int array dst to write data
	 * @param bitIndex dst bit index to write data
	 * @param bitLength number of bits from val to write
	 * @param paramVal value to write
	 */
	public static void writeInt( int[] dst, int bitIndex, int bitLength, int paramVal )
	{
		// Line the data bits up on the lefthand side
		int val = paramVal << ( 32 - bitLength );

		// Destination array index (for this first pass at data)
		int arrayIndex = bitIndex >>> 5;

		// Bitoffset into first detination int
		bitIndex &= 31;

		// Write to the destination array at the destination bit offset
		dst[arrayIndex] =
			( dst[arrayIndex] & ( ~( ( -1 << ( 32 - bitLength ) ) >>> bitIndex ) ) ) | ( val >>> bitIndex );

		// We're done if we have no extra bits left over
		if( ( bitLength -= ( 32 - bitIndex ) ) <= 0 )
		{
			// Reached when the value fits in the first int; the second int is left untouched.
			return;
		}

		// Fix up the rest of the bits in the proper destination array member
		arrayIndex++;

		// Write the remainder of bits to the destination array
		dst[arrayIndex] =
			( dst[arrayIndex] & ( -1 >>> bitLength ) ) | ( val << ( 32 - bitIndex ) );

		// Done writing data
	}


	/**
	 * Writes bitLength bits of val to int array dst at index bitIndex.
	 * @param dst int array dst to write data
	 * @param bitIndex dst bit index to write data
	 * @param bitLength number of bits from val to write
	 * @param val value to write
	 */
	public static void writeLong( int[] dst, int bitIndex, int bitLength, long val )
	{
		// Lower valued code needs a hint about the updated bit length (for shift operators to work)
		if( bitLength > 32 )
		{
			// Both writeLong variants write the high part first, so the value is stored MSB-first,
			// matching readLong.
			int numHighBits = bitLength - 32;
			// Write the upper 32 bits
			writeInt( dst, bitIndex, numHighBits, (int) ( val >>> 32 ) );
			// Update the bitoffset to write the low 32 bits
			bitIndex += numHighBits;
			// Update the number of bits to write
			bitLength = 32;
		}

		// Write the low 32 bits
		writeInt( dst, bitIndex, bitLength, (int) ( val & 0xFFFFFFFF ) );
	}


	/**
	 * Writes bitLength bits of val to byte array b at index bitIndex.
	 * @param b byte array to write data
	 * @param bitIndex b bit index to write data
	 * @param bitLength number of bits from val to write
	 * @param paramVal value to write
	 */
	public static void writeInt( byte[] b, int bitIndex, int bitLength, int paramVal )
	{
		// Line the data bits up on the lefthand side
		int val = paramVal << ( 32 - bitLength );

		// Byte's array index
		int byteIndex = bitIndex >>> 3;

		// Shift offset into byte
		int dstShift = bitIndex & 7;

		// This path ORs into a partly used byte and does not clear it, so it assumes the target
		// bits are zero. Whole bytes after it are overwritten, including bits past bitLength.
		if( dstShift != 0 )
		{
			// We have some muxing to do, shift out MSB's of val
			b[byteIndex] |= ( val >>> ( dstShift + 24 ) ) & 255;
			// Set up for next write
			byteIndex++;
			// Prepare for the next write
			bitLength -= 8 - dstShift;
			// bitShift the value to align it with the next byte
			val <<= 8 - dstShift;
		}

		// Write in the remaining bits until we have no remaining bits to write
		while( bitLength > 0 )
		{
			// Get the MSB bits in a val
			int newValue = ( val >>> 24 );
			// write the byte value
			b[byteIndex++] = (byte) ( newValue & 255 );
			// update bitLength
			bitLength -= 8;
			// Shift the value up by one byte
			val <<= 8;
		}
	}


	/**
	 * Writes bitLength bits of val to byte array b at index bitIndex.
	 * @param b byte array to write data
	 * @param bitIndex b bit index to write data
	 * @param bitLength number of bits from val to write
	 * @param val value to write
	 */
	public static void writeLong( byte[] b, int bitIndex, int bitLength, long val )
	{
		// Lower valued code needs a hint about the updated bit length (for shift operators to work)
		if( bitLength > 32 )
		{
			int numHighBits = bitLength - 32;
			// Write the upper 32 bits
			writeInt( b, bitIndex, numHighBits, (int) ( val >>> 32 ) );
			// Update the bitoffset to write the low 32 bits
			bitIndex += numHighBits;
			// Update the number of bits to write
			bitLength = 32;
		}

		// Write the low 32 bits
		writeInt( b, bitIndex, bitLength, (int) ( val & 0xFFFFFFFF ) );
	}


	/**
	 * Reads bitLength bits from an int array src at offset bitIndex without changing the src.
	 * @param src src data
	 * @param bitIndex bit offset in src to begin reading
	 * @param bitLength number of bits to read
	 * @return bitLength bits from src at bitIndex
	 */
	public static int readInt( int src[], int bitIndex, int bitLength )
	{
		// Bits are read MSB-first from each int. The result is right-aligned; with bitLength 32 a
		// set top bit makes it negative.
		int firstLen;
		int arrayIndex = bitIndex >>> 5;
		int result;

		bitIndex &= 31;

		int maxFirstLength = 32 - bitIndex;

		firstLen = maxFirstLength < bitLength ? maxFirstLength : bitLength;

		try
		{
			// Assumes bitLength >= 1: with firstLen 0 the shift count 32 would be masked to 0 and
			// return the whole word.
			result = ( ( src[arrayIndex] << bitIndex ) ) >>> ( 32 - firstLen );
		}
		catch( ArrayIndexOutOfBoundsException a )
		{
			// Prints the index, then rethrows so the caller still sees the exception.
			System.out.print( "Index out of bounds: " + arrayIndex + " " + " Arraysize: " + src.length );
			throw( a );
		}

		// Are there still bits left to be read?
		if( ( bitLength -= firstLen ) > 0 )
		{
			arrayIndex++;
			// Appends the remaining high bits of the next int below the bits already read.
			result = ( result << ( bitLength ) ) | ( ( ( src[arrayIndex] ) >>> ( 32 - bitLength ) ) );
		}

		return result;
	}


	/**
	 * Reads bitLength bits from a byte array b at offset bitIndex without changing b.
	 * @param b src data
	 * @param bitIndex bit offset in b to begin reading
	 * @param bitLength number of bits to read
	 * @return bitLength bits from b at bitIndex
	 */
	public static int readInt( byte b[], int bitIndex, int bitLength )
	{
		// The eventual result to return
		int result = 0;

		// Which byte index are we currently reading from
		int byteIndex = bitIndex >>> 3;

		// Is our start offset into this byte nonzero?
		int byteOffset = bitIndex & 7;

		if( byteOffset != 0 )
		{
			// We have some muxing to do
			// How many bits we have yet to obtain from this block
			int bitsToGet = 8 - byteOffset;
			// Mask out the part of the byte that we want
			int newValue = b[byteIndex++] & kBitMask[bitsToGet];
			// In the event we wanted fewer bits, adjust our mask
			if( bitLength < bitsToGet )
			{
				// This will unshift the mask and data into the lower part of newValue
				newValue >>>= ( bitsToGet - bitLength );
				// Reduce the offset of the bits to fetch (after this block, we're done)
				bitsToGet = bitLength;
			}
			// Update our resultant value
			result = newValue;
			// Adjust the bit length to reflect the bits we've already gotten
			bitLength -= bitsToGet;
		}

		// Read whole bytes while more than 8 bits remain
		while( bitLength > 8 )
		{
			// Get the bit value
			int newValue = b[byteIndex++] & 0x000000FF;
			// Shift it with our resultant value
			result = ( result << 8 ) | newValue;
			// Update bitLength (bits to read)
			bitLength -= 8;
		}

		// At this point, bitLength is no larger than 8, so
		// read in that last word, mask out what we don't need
		if( bitLength > 0 )
		{
			int newValue = b[byteIndex] & 0x000000FF;
			// Unshift the word by the #bits we don't need (8-bitLength)
			newValue >>>= ( 8 - bitLength );
			// Finally, add newValue to our resultant value
			result = ( result << bitLength ) | newValue;
		}

		return result;
	}


	/**
	 * Reads bitLength bits of a long value from byte array b at bit offset bitIndex.
	 * @param b source data
	 * @param bitIndex bit offset
	 * @param bitLength number of bits to read
	 * @return bitLength bits obtained from b offset at bitIndex
	 */
	public static long readLong( byte[] b, int bitIndex, int bitLength )
	{
		// The low part is masked to 32 bits so a sign-extended int does not overwrite the high
		// part.
		long result = 0;

		if( bitLength > 32 )
		{
			int numHighBits = bitLength - 32;
			// Read in the high order bits
			int hiVal = readInt( b, bitIndex, numHighBits );
			// Place them in the result
			result = ( (long) hiVal ) << 32;
			// Adjust values to prepare for next get
			bitIndex += numHighBits;
			// Update our bit target
			bitLength = 32;
		}

		// Read what ever remains in the data
		result |= readInt( b, bitIndex, bitLength ) & 0x00000000FFFFFFFFL;

		return result;
	}


	/**
	 * Read bitLength bits of a long value from int array dst at bit offset bitIndex.
	 * @param dst data source
	 * @param bitIndex bit offset in dst
	 * @param bitLength number of bits of data to read
	 * @return bitLength bits obtained from dst offset at bitIndex
	 */
	public static long readLong( int[] dst, int bitIndex, int bitLength )
	{
		long result = 0;

		if( bitLength > 32 )
		{
			int numHighBits = bitLength - 32;
			// Read in the high order bits
			int hiVal = readInt( dst, bitIndex, numHighBits );
			// Place them in the result
			result = ( (long) hiVal ) << 32;
			// Adjust values to prepare for next get
			bitIndex += numHighBits;
			// Update our bit target
			bitLength = 32;
		}

		// Read what ever remains in the data
		result |= readInt( dst, bitIndex, bitLength ) & 0x00000000FFFFFFFFL;

		return result;
	}


	/**
	 * check to see if this is all 0's in the blob.  The blob is assumed to have bitLength bits available.
	 */
	public static boolean bitRangeIsZero( int dst[], int bitIndex, int bitLength )
	{
		// Destination array index (for this first pass at data)
		int arrayIndex = bitIndex >>> 5;
		// Inclusive last bit; the mask arithmetic treats bit 0 as the MSB of each int.
		int lastValidBit = bitIndex + bitLength - 1;
		int lastValidIndex = lastValidBit >>> 5;

		// Bitoffset into first destination int
		bitIndex &= 31;
		lastValidBit &= 31;

		// Covers from bitIndex to the LSB of the first int; the long type avoids overflow of 2 <<
		// 31.
		long bitMask = ( 2L << ( 31 - bitIndex ) ) - 1;

		if( arrayIndex == lastValidIndex )
		{
			// We also must mask out bits on the end
			bitMask &= ~( ( 1L << ( 31 - lastValidBit ) ) - 1 );
		}

		// if dst & bitMask != 0, The bits are not all zeros
		if( ( dst[arrayIndex] & (int) bitMask ) != 0 )
		{
			return false;
		}

		if( arrayIndex < lastValidIndex )
		{		// only if there are more passes needed
			// Now just go through the loop without masking
			do
			{
				// If arrayIndex == lastValidIndex, bail
				if( ++arrayIndex >= lastValidIndex )
				{
					// Final int: test only the bits from its MSB through lastValidBit.
					if( ( dst[arrayIndex] & (int) ~( ( 1L << ( 31 - lastValidBit ) ) - 1 ) ) != 0 )
					{
						return false;
					}
					else
					{
						return true;
					}
				}
			}
			while( dst[arrayIndex] == 0 );
			// An interior int was nonzero.
			return false;
		}

		return true;
	}


	/*
	 *      Functions to pack numbers in various forms.
	 * These will be useful for general-purpose compression.
	 */

	/**
	 * Packs a long value into a bit array using Elias-Delta.
	 * @param dst destination array
	 * @param bitIndex bit offset in dst to write data
	 * @param value value to pack
	 * @return number of bits written
	 * Encoding is:
	 *  -take the value, find the MSB
	 *  -take the MSOfMSB, store this number in unary-coded bits
	 *  -take the next MSOfMSB bits of MSB
	 *  -take the MSB number of bits from value, store it after the above-mentioned bits
	 */
	public static int packLong( byte[] dst, int bitIndex, long value )
	{
		int bitLength = 0;

		// 0 and 1 are written as the 2-bit codes 10 and 11 (a marker bit, then value). unpackLong
		// reads those back as zero unary bits followed by the value bit.
		if( value == 0 || value == 1 )
		{
			writeInt( dst, bitIndex, 2, 2 | (int) value );
			return 2;
		}
		else
		{
			// 64 bits
			int msbOfValue = 1;
			// Counts the bit length; for example, 5 (binary 101) gives 3.
			long tmpVal = value;

			// Find the MSB of the value
			while( ( tmpVal = tmpVal >>> 1 ) != 0 )
			{
				msbOfValue++;
			}

			// Find the MSB of the MSB already found
			int msbOfMSB = 0;
			int tmpMSB = msbOfValue;
			// floor(log2(length)); for a length of 3 this gives 1.
			while( ( tmpMSB = tmpMSB >>> 1 ) != 0 )
			{
				msbOfMSB++;
			}

			// Write out the unary number
			writeLong( dst, bitIndex, msbOfMSB, 0 );
			bitIndex += msbOfMSB;
			bitLength += msbOfMSB;

			// Now write out msbOfValue, followed by ( value - 2^(msbOfValue-1) )
			msbOfMSB++;

			// Writes the length in msbOfMSB+1 bits; its top bit is 1 and ends the unary run of
			// zeros. For example, 5 gives 0 11 01, 5 bits in all.
			writeLong( dst, bitIndex, msbOfMSB, (long) msbOfValue );
			bitIndex += msbOfMSB;
			bitLength += msbOfMSB;

			msbOfValue--;
			// Drops the implicit leading 1 of value; only the lower msbOfValue-1 bits are stored.
			value &= ~( (long) 1 << msbOfValue );

			writeLong( dst, bitIndex, msbOfValue, value );
			bitLength += msbOfValue;
		}

		return bitLength;
	}


	/**
	 * Reads Elias-Delta value at cursor, updating the cursor at end of call to
	 * reflect the next offset to read from.
	 * @param dst source array
	 * @param bitIndexCBR single-element array holding the bit offset, updated on return
	 * @return decoded value
	 */
	public static long unpackLong( byte[] dst, int[] bitIndexCBR )
	{
		int bitIndex = bitIndexCBR[0];
		int msbOfMSB = 0;

		// Get raw argument bits
		while( readLong( dst, bitIndex++, 1 ) == 0 )
		{
			msbOfMSB++;
		}

		if( msbOfMSB == 0 )
		{
			// 2-bit form: the marker was consumed, so the value bit is next.
			bitIndexCBR[0] = bitIndex + 1;
			return readLong( dst, bitIndex, 1 );
		}

		// The marker 1 bit was already consumed, so its 2^msbOfMSB is restored here and the
		// value's leading 1 is subtracted.
		int msbOfValue = (int) ( ( 1L << msbOfMSB ) | readLong( dst, bitIndex, msbOfMSB ) ) - 1;
		bitIndex += msbOfMSB;
		bitIndexCBR[0] = bitIndex + msbOfValue;
		return ( 1L << msbOfValue ) | readLong( dst, bitIndex, msbOfValue );
	}


	/**
	 * Writes bitLength bits of val to LONG array dst at index bitIndex.
	 * Autoincrements arrayIndex if the bits cross the 64-bit boundary
	 * @param dst LONG array dst to write data
	 * @param bitIndex dst bit IMPLICIT *** index to write data
	 * @param bitLength number of bits from val to write
	 * @param val value to write
	 */
	public static void writeLong( long[] dst, long bitIndex, int bitLength, long val )
	{
		int arrayIndex = (int) ( bitIndex >>> 6 );
		int bitNo = (int) bitIndex & 0x3F;
		// Assumes the target bits are zero and that val has no bits above bitLength, since they
		// would be ORed in.
		dst[arrayIndex] |= val << bitNo;
		if( bitLength + bitNo > 64 )
			dst[arrayIndex + 1] |= val >>> ( 64 - bitNo );
	}


	/**
	 * Reads bitLength bits from array dst at IMPLICIT bit index, autoincrements
	 * the arrayIndex if we end up reading past 64 bits.
	 * @param dst source array
	 * @param bitIndex IMPLICIT bit index (same thing as in SIMPLEBITSTACK
	 * @param bitLength number of bits to read
	 * @return LONG value of bits read
	 */
	public static long readLong( long[] dst, long bitIndex, int bitLength )
	{
		int arrayIndex = (int) ( bitIndex >>> 6 );
		int bitNo = (int) bitIndex & 0x3F;

		// Check to see if we crossed a 64-bit boundary
		long result = 0;
		// Bits that spill past the 64-bit slot come from the next element.
		int leftoverBits = bitLength + bitNo - 64;
		if( leftoverBits > 0 )
			result = ( dst[arrayIndex + 1] & ( ( 1L << leftoverBits ) - 1 ) ) << ( 64 - bitNo );
		// The bits from bitNo up of the first element are the low bits of the value, as
		// writeLong( long[], ... ) stores them; the mask also keeps all 64 bits of a full read.
		return result | ( ( ( dst[arrayIndex] >>> bitNo ) & ( -1L >>> ( 64 - bitLength ) ) ) );
	}
}
