package com.dorratra.util.extension;

/**
 * An exception thrown when, upon
 * early startup, an extension
 * does not have its dependencies
 * already satisfied.
 */
public class UnresolvedExtensionException extends Exception
	{
	/**
	 * A fixed id keeps the serialized form stable across rebuilds while the class fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 5925484111136441547L;
	
	public UnresolvedExtensionException(final String localizedMessage)
		{
		super(localizedMessage);
		}

	}
