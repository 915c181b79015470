package com.dorratra.util.preflight;

/**
 * The outcome of one preflight check: a message, whether the check passed and, if it did not,
 * whether the failure must stop the program.
 */
public class PreflightMessage
{
	private final String fMessage;
	private final boolean fSuccessful;
	private final boolean fFatal;

	/**
	 * A passed check.
	 */
	public PreflightMessage(String message)
	{
		// A passed check is never fatal.
		this(message, true, false);
	}

	/**
	 * fatal matters only when successful is false; performCheckWithExit ignores it otherwise.
	 */
	public PreflightMessage(String message, boolean successful, boolean fatal)
	{
		fMessage = message;
		fSuccessful = successful;
		fFatal = fatal;
	}

	public String getMessage()
	{
		return fMessage;
	}

	public boolean isSuccessful()
	{
		return fSuccessful;
	}

	public boolean isFatal()
	{
		return fFatal;
	}
}
