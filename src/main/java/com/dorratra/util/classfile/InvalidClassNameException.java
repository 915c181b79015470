package com.dorratra.util.classfile;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a string cannot be parsed as a class name. The rejected string is the internal message.
 */
public class InvalidClassNameException extends ALocalizableException
{
	private static final long serialVersionUID = 1L;

	public InvalidClassNameException( final ILocalizableMessage userMessage, final String rejectedName )
	{
		// The rejected name goes to the superclass as the internal text, ahead of the user
		// message.
		super( rejectedName, userMessage );
	}

	public InvalidClassNameException( final String rejectedName )
	{
		// The user message uses the "Class_File_Invalid_Class_Name" key with the rejected name,
		// the same key ClassFileValidationUtilities uses.
		this( new FormattedLocalizableMessage( "Class_File_Invalid_Class_Name", rejectedName ), rejectedName );
	}
}
