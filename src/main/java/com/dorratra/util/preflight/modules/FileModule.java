package com.dorratra.util.preflight.modules;

import com.dorratra.util.preflight.PreflightMessage;

import java.io.File;

/**
 * The <code>FileModule</code> reports the availability of a file.  If the file can be read the
 * module returns success otherwise the module returns failure.
 */
public class FileModule implements IPreflightModule
{
	private final File fFile;
	private final String fErrorMessage;
	
	/**
	 * Create an instance of the module and initialize it with the <code>File</code> object to check and
	 * the error message to report if the file cannot be read.
	 * 
	 * @param file A <code>File</code> instance indicating the file to check.
	 * @param errorMessage A <code>String</code> indicating the message to report if the file
	 * could not be read.
	 */
	public FileModule ( File file, String errorMessage )
	{
		this.fFile              = file;
		this.fErrorMessage = errorMessage;
	}

	/**
	 * @see IPreflightModule#IPreflightModule_doCheck()
	 */
	public PreflightMessage[] IPreflightModule_doCheck()
	{
		boolean succeeded = true;
		
		try
		{
			// Any Throwable from the check, including a SecurityException when read access is
			// denied, is treated the same as an unreadable file.
			succeeded = fFile.canRead();
		}
		catch ( Throwable tExcept )
		{
			succeeded = false;
		}
		
		PreflightMessage resultMessage;
		if ( succeeded )
		{
			resultMessage = new PreflightMessage("Success");
		}
		else
		{
			// The error text is the configured message with the file path appended directly, so
			// the message should end with its own separator.
			resultMessage = new PreflightMessage( fErrorMessage + fFile.getPath(), false, true );
		}
		
		// Always exactly one message, whether the check passed or failed.
		return new PreflightMessage[] { resultMessage };
	}
}
