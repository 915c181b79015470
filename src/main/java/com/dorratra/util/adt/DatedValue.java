/*
 * Holds a value with a millisecond timestamp taken from a Date, a given long, or the current time
 * at construction.
 */
package com.dorratra.util.adt;

import java.util.Date;

/**
 * @stereotype data structure
 */
public class DatedValue<T> implements IAgedValue {
	T fObject;
	long fDate;
		
	public DatedValue(Date date, T referent){
		fObject = referent;
		fDate = date.getTime();
	}
	public DatedValue(long date, T referent){
		fObject = referent;
		fDate = date;
	}
	public DatedValue(T referent){
		fObject = referent;
		fDate = System.currentTimeMillis();
	}
	public T get()
	{
		return fObject;
	}	
}
