package com.dorratra.wilyassert;

/**
 * Thrown by code that is not (or not yet) implemented.
 */
public class UnimplementedException extends RuntimeException
{
	static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can be thrown from any method without a throws clause.
	 */
	public UnimplementedException()
	{
		super();
	}

	public UnimplementedException(String message)
	{
		super(message);
	}
}
