/*
 * Creates an IAtomicNumber from an int or long initial value.
 */
package com.dorratra.util.adt;

public interface IAtomicNumberFactory {
	
	public IAtomicNumber getInstance(int initialValue);
	
	public IAtomicNumber getInstance(long initialValue);
}
