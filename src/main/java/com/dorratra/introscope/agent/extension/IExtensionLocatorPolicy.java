/*
 * Strategy that builds the IExtensionLocator used by ExtensionAdministrator, which calls it only
 * once it has found an existing extension directory.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;

/**
 * A method of locating extensions on disk.
 * 
 * 	
 */
public interface IExtensionLocatorPolicy
{
	public IExtensionLocator createExtensionLocator(IModuleFeedbackChannel moduleFeedback, IStringLocalizer stringLocalizer, ExtendedFile extensionDirectory);
}
