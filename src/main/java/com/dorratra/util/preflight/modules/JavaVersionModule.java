/*
 * Checks the running JVM against a minimum major.minor.micro version and reports the outcome as
 * one preflight message. The constructor captures both the raw "java.version" text and a parsed
 * JavaVersion. IPreflightModule_doCheck compares the parsed numbers and uses the raw text only
 * when the parsed version is fuzzy.
 */
package com.dorratra.util.preflight.modules;

import com.dorratra.util.JavaVersion;
import com.dorratra.util.preflight.PreflightMessage;

public class JavaVersionModule implements IPreflightModule
{
	private final int fCheckMajor;
	private final int fCheckMinor;
	private final int fCheckMicro;

	private final String fErrorMessage;
	private final String fWarningMessage;

	private final JavaVersion fSystemVersion;
	/**
	 * Raw version text, shown to the user only when the parsed version is fuzzy and its numbers
	 * can't be printed reliably.
	 */
	private String fSystemFull;

	private static String kVersionProperty = "java.version";

	public JavaVersionModule(int major, int minor, int micro, String errorMessage, String warningMessage)
	{
		fCheckMajor = major;
		fCheckMinor = minor;
		fCheckMicro = micro;

		fErrorMessage = errorMessage;
		fWarningMessage = warningMessage;

		fSystemFull = System.getProperty(kVersionProperty);
		fSystemVersion = JavaVersion.getCurrentVersion();
	}

	public PreflightMessage[] IPreflightModule_doCheck()
	{
		String lineSeparator = System.getProperty("line.separator");
		if (fSystemVersion.isFuzzy())
		{
			// The version can't be compared exactly - warn, but not fatally.

			String message = "Your Java Virtual Machine reports the following fuzzy version number: " + fSystemFull +
				lineSeparator + fWarningMessage;
			// The false/false flags mark this as unsuccessful but not fatal, unlike the too-old
			// case below, which passes fatal as true.
			return new PreflightMessage[]
			{
				new PreflightMessage(message, false, false)
			};
		}

		// Compares the versions in order: major, then minor, then micro, each checked only when
		// all earlier parts are equal. With a 1.4.2 minimum, 1.4.1 fails on micro, while 1.5.0
		// passes on minor alone.
		boolean ok =
			(fSystemVersion.getMajor() >= fCheckMajor) &&
			((fSystemVersion.getMajor() != fCheckMajor) ||
			 ((fSystemVersion.getMinor() >= fCheckMinor) &&
			  ((fSystemVersion.getMinor() != fCheckMinor) ||
			   (fSystemVersion.getRelease() >= fCheckMicro))));

		if (ok)
			return new PreflightMessage[] { new PreflightMessage("Success") };

		String message =
			("Your Java Virtual Machine reports the following version number: " +
		 	 fSystemVersion.getMajor() + "." + fSystemVersion.getMinor() + "." + fSystemVersion.getRelease()) +
			lineSeparator + fErrorMessage;
		return new PreflightMessage[]
		{
			new PreflightMessage(message, false, true)
		};
	}
}
