package com.dorratra.introscope.agent.api;

/**
 * This is the parent class of all the exceptions that can be thrown
 * as a result of trying to create, record data onto, or otherwise 
 * interact with a datarecorder.  By creating this class, we can catch
 * this one type of exception to catch any or all of the exceptions that
 * datarecorders might throw.
 * 
 *
 */
public abstract class DataRecorderException
extends Exception
{
	/**
	 * Package-private, so only types in this package can create these exceptions.
	 */
	DataRecorderException(String msg)
	{
		super(msg);
	}
}
