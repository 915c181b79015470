/*
 * Runs a group of LibraryModule checks through PreflightCaptain and returns their messages. If any
 * check failed, it appends the caller's custom error text and the current class path. The
 * descriptor constructor wraps each descriptor in its own LibraryModule, so the modules match the
 * descriptors one to one and in order.
 */
package com.dorratra.util.preflight.modules;

import com.dorratra.util.preflight.KPreflightErrorMessages;
import com.dorratra.util.preflight.PreflightCaptain;
import com.dorratra.util.preflight.PreflightMessage;

public class LibraryListModule implements IPreflightModule, KPreflightErrorMessages
{
	private final LibraryModule[] fModules;
	private final String fCustomErrorMessageSegment;

	public LibraryListModule(LibraryModule[] modules, String customErrorMessageSegment)
	{
		fModules = modules;
		fCustomErrorMessageSegment = customErrorMessageSegment;
	}

	public LibraryListModule(LibraryDescriptor[] descriptorArray, String customErrorMessageSegment)
	{
		this(makeModuleArray(descriptorArray), customErrorMessageSegment);
	}

	/**
	 * Builds a module array the same length as the input; a null descriptor array throws
	 * NullPointerException.
	 */
	private static LibraryModule[] makeModuleArray(LibraryDescriptor[] descriptorArray)
	{
		int limit = descriptorArray.length;
		LibraryModule[] result = new LibraryModule[limit];
		for (int i = 0; i < limit; i++)
		{
			result[i] = new LibraryModule(descriptorArray[i]);
		}
		return result;
	}

	public PreflightMessage[] IPreflightModule_doCheck()
	{
		PreflightMessage[] messageList = PreflightCaptain.performCheck(fModules);

		// A check counts as successful only if every message is; it is fatal if any message is. An
		// empty result therefore counts as success and gets no extra messages.
		boolean succeeded = true;
		boolean fatal = false;
		for (int i = 0; i < messageList.length; i++)
		{
			succeeded = succeeded && messageList[i].isSuccessful();
			fatal = fatal || messageList[i].isFatal();
		}

		if (!succeeded)
		{
			PreflightMessage[] temp = messageList;
			// Grows the array by exactly two slots, one for the custom text and one for the class
			// path.
			messageList = new PreflightMessage[temp.length + 2];
			System.arraycopy(temp, 0, messageList, 0, temp.length);

			int nextIndex = temp.length;
			// Both appended messages carry the combined flags, so they are unsuccessful and share
			// the group's fatality.
			messageList[nextIndex++] = new PreflightMessage(fCustomErrorMessageSegment, succeeded, fatal);

			StringBuffer classPathMessage = new StringBuffer();
			classPathMessage.append("Your class path is: ");
			classPathMessage.append(System.getProperty("java.class.path"));

			messageList[nextIndex++] = new PreflightMessage(classPathMessage.toString(), succeeded, fatal);
		}
		return messageList;
	}
}
