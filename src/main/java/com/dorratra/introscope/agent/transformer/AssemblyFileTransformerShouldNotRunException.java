package com.dorratra.introscope.agent.transformer;

/**
 * This class is used to allow assembly transformer plugins to signal to TransformerAdministrator
 * that they shouldn't be loaded, without it being considered a problem.
 */
public class AssemblyFileTransformerShouldNotRunException extends Exception
{
	/**
	 * Used when the plugin declines to run and gives no reason.
	 */
	public AssemblyFileTransformerShouldNotRunException()
	{
	}

	/**
	 * The message ends up in the debug log, not in an error report.
	 */
	public AssemblyFileTransformerShouldNotRunException(final String msg)
	{
		super(msg);
	}
}
