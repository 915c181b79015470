/*
 * Abstract checked base for recorder errors; subclasses pass only a message.
 */
package com.dorratra.introscope.epagent.api;

public abstract class DataRecorderException extends Exception {
	DataRecorderException (final String msg)
	{
		super (msg);
	}

}
