package com.dorratra.util.preflight;

import com.dorratra.util.preflight.modules.IPreflightModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the preflight checks a program makes before it starts (Java version, libraries, files).
 */
public class PreflightCaptain
{
	private PreflightCaptain()
	{
	}

	/**
	 * The messages of all the modules, in module order.
	 */
	public static PreflightMessage[] performCheck(IPreflightModule[] modules)
	{
		List result = new ArrayList();
		for (int i = 0; i < modules.length; i++)
		{
			// Each module's messages are kept together, with modules in array order.
			PreflightMessage[] messages = modules[i].IPreflightModule_doCheck();
			for (int j = 0; j < messages.length; j++)
			{
				result.add(messages[j]);
			}
		}
		return (PreflightMessage[]) result.toArray(new PreflightMessage[result.size()]);
	}

	/**
	 * Runs the checks and prints the message of each check that did not pass to the error
	 * console. Returns true if a fatal failure was found; with exitOnFatal the process then ends
	 * with exit status 1 instead.
	 */
	public static boolean performCheckWithExit(IPreflightModule[] modules, boolean exitOnFatal)
	{
		PreflightMessage[] messages = performCheck(modules);
		boolean fatal = false;
		for (int i = 0; i < messages.length; i++)
		{
			// Passed checks are not printed.
			if (!messages[i].isSuccessful())
			{
				System.err.println(messages[i].getMessage());
				// One fatal failure makes the result fatal; non-fatal failures are printed but
				// don't.
				fatal = fatal || messages[i].isFatal();
			}
		}
		if (fatal && exitOnFatal)
		{
			// The process ends here, so true is returned only when exitOnFatal is false.
			System.exit(1);
		}
		return fatal;
	}
}
