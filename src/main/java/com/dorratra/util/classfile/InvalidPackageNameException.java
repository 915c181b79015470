package com.dorratra.util.classfile;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a string cannot be parsed as a package name. The rejected string is the internal message.
 */
public class InvalidPackageNameException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public InvalidPackageNameException( final ILocalizableMessage userMessage, final String rejectedName )
	{
		// There is no convenience constructor here, so callers must always build the user message
		// themselves.
		super( rejectedName, userMessage );
	}
}
