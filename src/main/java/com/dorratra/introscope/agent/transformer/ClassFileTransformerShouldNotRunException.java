package com.dorratra.introscope.agent.transformer;

/**
 * This class is used to allow TransformerPlugins to signal to TransformerAdministrator
 * that they shouldn't be loaded, without it being considered a problem.
 */
public class ClassFileTransformerShouldNotRunException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 8283933839500842358L;

	/**
	 * Throwing this from a plugin constructor is logged at debug level only.
	 */
	public ClassFileTransformerShouldNotRunException()
	{
	}

	/**
	 * The message is logged at debug level, not reported as an error.
	 */
	public ClassFileTransformerShouldNotRunException(final String msg)
	{
		super(msg);
	}
}
