/*
 * Packs two 32-bit ints into one AtomicLong, the first in the upper half and the second in the
 * lower half, each stored as a sign bit plus magnitude. The increase, decrease, add, merge and
 * setMinMax methods read the long, unpack both halves, compute new values and write them back with
 * compareAndSet. They retry until no other thread changed the value in between, so both halves
 * change together. Most updates treat the first half as a running value and the second as a count
 * of updates; setMinMax treats them as minimum and maximum.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicLong;

public class DoubleIntInLong
{
	private final AtomicLong value = new AtomicLong(0);
	
	/**
	 * Masks for the low half, for the sign bit of a packed half, and for the high half.
	 */
	final static long SECOND_MASK = 0xFFFFFFFFl;
	final static long SIGN_MASK = 0x80000000l;
	final static long FIRST_MASK = 0xFFFFFFFF00000000l;

	public DoubleIntInLong(DoubleIntInLong valueAndCount2)
	{
		// Copies the packed value with a single read, so both halves come from the same moment.
		value.set(valueAndCount2.value.get());
	}

	public DoubleIntInLong()
	{

	}

	public void reset()
	{
		value.set(0);
	}

	public void set(int first, int second)
	{
		long firstLong = packReference(first);
		long secondLong = packReference(second);

		// the first value lives in the upper 32 bits
		firstLong <<= 32;
		
		// Example: set(3, -5) stores 3 shifted up 32 bits plus 0x80000005, since -5 is packed as
		// sign bit 31 plus magnitude 5.
		value.set((firstLong) + (secondLong));
	}

	private long packReference(int ref)
	{
		// On an int, Java uses only the low five bits of a shift distance, so this is ref >>> 31:
		// 1 for a negative ref and 0 otherwise.
		long signBit = (ref >>> 63);
		// Maps sign bit 1 to -1 and sign bit 0 to 1, so the product below is the magnitude.
		long sign = signBit * -1 + (signBit ^ 1);
		long result = ref * sign;
		
		// Puts the sign in bit 31 of the 32-bit half.
		result += signBit << 31; 

		return result;
	}

	public int getSecond()
	{
		long packedRef = value.get() & (SECOND_MASK);
		
		return (int) unpackReference(packedRef);
	}

	public static int getSecond(long packedValue)
	{
		long packedRef = packedValue & (SECOND_MASK);
		return (int) unpackReference(packedRef);
		
		
	}

	public int getFirst()
	{
		long packedRef = value.get() & (FIRST_MASK);
		packedRef >>>=32;

		
		return (int) unpackReference(packedRef);
	}

	public static int getFirst(long packedValue)
	{
		long packedRef = packedValue & (FIRST_MASK);
		packedRef >>>=32;
		return (int) unpackReference(packedRef);
	}

	private static long unpackReference(long ref)
	{
		// Reverses packReference: 0x80000005 has bit 31 set, so the sign becomes -1, clearing the
		// bit leaves 5, and the result is -5.
		long sign = (ref & SIGN_MASK) >>> 31;
		
		sign = (sign * -1) + (sign ^ 1);

		ref = ref - (ref & (SIGN_MASK)) ;

		ref *= (sign);

		return ref;

	}

	/**
	 * Adds one to the value and one to the count, and returns the new value.
	 */
	public int increase()
	{
		long currentValue;
		int currentCounterValue;
		long firstLong ;
		long secondLong;

		do
		{
			currentValue = value.get();
			currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			currentCount++;
			currentCounterValue++;

			firstLong = packReference(currentCounterValue);
			secondLong = packReference(currentCount);
			firstLong <<= 32;
		} while (!value.compareAndSet(currentValue, (firstLong) + (secondLong)));

		return currentCounterValue;

	}

	/**
	 * Lowers the value by one but still adds one to the count, because the second half counts
	 * updates.
	 */
	public int decrease()
	{
		long currentValue;
		int currentCounterValue;
		long firstLong;
		long secondLong;

		do
		{
			currentValue = value.get();
			currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			currentCount++;
			currentCounterValue--;

			firstLong = packReference(currentCounterValue);
			secondLong = packReference(currentCount);
			firstLong <<= 32;
		} while (!value.compareAndSet(currentValue, (firstLong) + (secondLong)));

		return currentCounterValue;

	}

	/**
	 * Treats the first half as minimum and the second as maximum: from [10;10], setMinMax(3) gives
	 * [3;10], and a following setMinMax(12) gives [3;12].
	 */
	public void setMinMax(int newValue)
	{
		long currentValue;

		long firstLong;
		long secondLong;

		do
		{
			currentValue = value.get();
			int currentMinimum = getFirst(currentValue);
			int currentMaximum = getSecond(currentValue);

			if (newValue > currentMaximum)
			{
				currentMaximum = newValue;
			}
			if (newValue < currentMinimum)
			{
				currentMinimum = newValue;
			}

			firstLong = packReference(currentMinimum);
			secondLong = packReference(currentMaximum);
			firstLong <<= 32;
		} while (!value.compareAndSet(currentValue, (firstLong) + (secondLong)));
	}

	/**
	 * Adds to the value, counts one update and returns the new value; [5;2] with add(4) becomes
	 * [9;3] and returns 9.
	 */
	public int add(int added )
	{
		long currentValue;
		int currentCounterValue;
		long firstLong ;
		long secondLong ;

		do
		{
			currentValue = value.get();
			currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			currentCount++;
			currentCounterValue += added;

			firstLong = packReference(currentCounterValue);
			secondLong = packReference(currentCount);
			firstLong <<= 32;

		} while (!value.compareAndSet(currentValue, (firstLong) + (secondLong)));

		return currentCounterValue;

	}

	/**
	 * Adds another value and count in one step; [9;3] merged with (6, 2) becomes [15;5].
	 */
	public int merge(int mergedValue, int mergedCount)
	{
		long currentValue;
		int currentCounterValue;
		long firstLong ;
		long secondLong;

		do
		{
			currentValue = value.get();
			currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			currentCount += mergedCount;
			currentCounterValue += mergedValue;

			firstLong = packReference(currentCounterValue);
			secondLong = packReference(currentCount);
			firstLong <<= 32;

		} while (!value.compareAndSet(currentValue, (firstLong) + (secondLong)));

		return currentCounterValue;

	}

	@Override
	public String toString()
	{
		return "[" + getFirst() + ";" + getSecond() + "]";
	}
}
