package com.dorratra.util.adt;

/**
 * Methods named Int throw ArithmeticException when the value does not fit in an int, while methods
 * named Long never fail. For example, at 2147483647, incrementIntAndGet fails but
 * incrementLongAndGet returns 2147483648.
 */
public interface IAtomicNumber {
	
	/**
	 * Get the value of the number cast into an int.
	 *  Fail upon overflow.
	 * @return the value of the number as an int
	 * @throws java.lang.ArithmeticException if an overflow occurs upon cast.
	 */
	public int getIntAtomic();
	
	/**
	 * Get the value of the number cast into a long. Never fails.
	 * @return the value of the number.
	 */
	public long getLongAtomic();

	/**
	 * Gets the current value and sets the new value
	 *  as passed in, regardless of whether that causes overflow or not.
	 * @param newValue the new value to use
	 * @return the number as an int, fail on overflow
	 * @throws java.lang.ArithmeticException if an overflow occurs upon cast.
	 */
	public int getIntAndSet(int newValue);
	
	/**
	 * Gets and sets the long value of the counter as passed into this method.
	 *  This never fails, regardless of the actual type of the underlying number type.
	 * @param newValue the new value of the number.
	 * @return the old value of the number.
	 */
	public long getLongAndSet(long newValue);
	
	/**
	 * Add a value to the current number and retrieve as an int,
	 *  failing on overflow.
	 * @param delta the value to add
	 * @return the new value of the number.
	 */
	public int addIntAndGet(int delta);

	/**
	 * Add a value and get the long value of this number. Never fails.
	 * @param delta the value to add
	 * @return the new value of the number as a long
	 */
	public long addLongAndGet(long delta);
	
	/**
	 * Increment the number by 1 and cast into an integer.
	 *  Will fail on overflow.
	 * @return the integer cast value.
	 */
	public int incrementIntAndGet();
	
	/**
	 * Increment the number by one and cast to a long.
	 * Never fails.
	 * @return the long value
	 */
	public long incrementLongAndGet();
	
	/**
	 * Decrement the number by 1 and cast as int.
	 *  Will fail on underflow.
	 * @return the cast number.
	 */
	public int decrementIntAndGet();
	
	/**
	 * Decrement the number by 1 and cast as a long. 
	 * Never fails.
	 * @return the long cast counter
	 */
	public long decrementLongAndGet();
}
