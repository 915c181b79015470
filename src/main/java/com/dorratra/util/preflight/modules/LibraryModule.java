package com.dorratra.util.preflight.modules;

import com.dorratra.util.preflight.PreflightMessage;

/**
 * Checks that the classes of a library can be loaded.
 */
public class LibraryModule implements IPreflightModule
{
	private final LibraryDescriptor fDescriptor;

	public LibraryModule(LibraryDescriptor descriptor)
	{
		fDescriptor = descriptor;
	}

	/**
	 * One fatal failure naming the first class that cannot be loaded, or one success.
	 */
	public PreflightMessage[] IPreflightModule_doCheck()
	{
		String[] classNames = fDescriptor.getClassNames();
		for (int i = 0; i < classNames.length; i++)
		{
			try
			{
				// Class.forName also runs static initializers, so a class that fails to initialize
				// counts as missing.
				Class.forName(classNames[i]);
			}
			catch (Throwable t)
			{
				// Stops at the first class that fails; later ones are not tried.
				return new PreflightMessage[]
				{
					new PreflightMessage(fDescriptor.getErrorMessage() + " (" + classNames[i] + ")", false, true)
				};
			}
		}
		return new PreflightMessage[] { new PreflightMessage("Success") };
	}
}
