package com.dorratra.util.datetime;

/**
 * Thrown for a date or timestamp text that no known format reads.
 */
public class DateFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DateFormatException(String message)
	{
		// Only the message is carried, with no cause.
		super(message);
	}
}
