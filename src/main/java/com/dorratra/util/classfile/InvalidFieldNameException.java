package com.dorratra.util.classfile;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a string cannot be parsed as a field name. The rejected string is the internal message.
 */
public class InvalidFieldNameException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public InvalidFieldNameException( final ILocalizableMessage userMessage, final String rejectedName )
	{
		// There is no convenience constructor here, so callers must always build the user message
		// themselves.
		super( rejectedName, userMessage );
	}
}
