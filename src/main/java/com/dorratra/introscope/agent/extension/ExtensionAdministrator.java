/*
 * Finds the agent's extension directory from the introscope.agent.extensions.directory property,
 * builds an extension locator for it through the supplied policy, and loads agent-type and
 * "Eclipse-Plugin" extensions into an ExtensionBroker. All of this happens in the constructor in a
 * fixed order: directory, locator, broker, loading, then version logging. If no usable directory
 * is found, a NullExtensionLocator is used instead. Afterwards the broker answers queries for
 * agent plugins and extension classloaders, and the resolved directory stays readable.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionBroker;
import com.dorratra.util.extension.IExtension;
import com.dorratra.util.extension.IExtensionBroker;
import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.extension.NullExtensionLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;

/**
 * The <code>ExtensionAdministrator<code> controls access to the extensions after the agent has been created.
 * 
 */
public final class ExtensionAdministrator
{
	/**
	 * Extension type used both for loading and for filtering extensions when listing plugins,
	 * logging versions and registering classloaders.
	 */
	private static final String kAgentExtensionType = "Introscope-Agent"; //$NON-NLS-1$

	private final IAgent fAgent;
	private final ExtendedFile fAgentExtensionDirectory;
	private final IExtensionBroker fBroker;
	
	public ExtensionAdministrator(final IAgent agent, final IExtensionLocatorPolicy policy)
	{
		Assertion.wilyAssert(false);

		fAgent = agent;

		// Must run before the locator is built, because the locator depends on this result, which
		// may be null.
		fAgentExtensionDirectory = this.findExtensionDirectory(agent);

		final IExtensionLocator locator = this.createExtensionLocator(policy, fAgentExtensionDirectory);

		Assertion.wilyAssert(false);

		// Pass the validation feedback channel only when validating.
		if (AInstrumentationHelper.isValidate())
			fBroker = new ExtensionBroker(classForName("com.dorratra.introscope.agent.extension.ExtensionAdministrator").getClassLoader(), new IExtensionLocator[] { locator }, this.getModuleFeedback(), this.getStringLocalizer(), AInstrumentationHelper.getValidationFeedbackChannel(), agent.IAgent_getIndexedProperties());
		else 
			fBroker = new ExtensionBroker(classForName("com.dorratra.introscope.agent.extension.ExtensionAdministrator").getClassLoader(), new IExtensionLocator[] { locator }, this.getModuleFeedback(), this.getStringLocalizer(), null, agent.IAgent_getIndexedProperties());

		((ExtensionBroker)fBroker).loadExtensions(new String[] { kAgentExtensionType, "Eclipse-Plugin"});

		// Called after loadExtensions so the broker has loaded extensions to list.
		this.logExtensionVersions();
	}

	private final IAgent getAgent()
	{
		return fAgent;
	}

	private final IModuleFeedbackChannel getModuleFeedback()
	{
		return this.getAgent().IAgent_getModuleFeedback();
	}

	private final IStringLocalizer getStringLocalizer()
	{
		return this.getAgent().IAgent_getStringLocalizer();
	}

	private final ExtendedFile findExtensionDirectory(final IAgent agent)
	{
		this.getModuleFeedback().info(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Looking_For_Directory_Key", "introscope.agent.extensions.directory"));

		// A missing or empty value returns null, which later selects the NullExtensionLocator.
		final String directoryProperty = (String)(agent.IAgent_getIndexedProperties().get("introscope.agent.extensions.directory"));

		if ((directoryProperty == null) || directoryProperty.equals(""))
		{
			this.getModuleFeedback().info(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Property_Not_Configured", "introscope.agent.extensions.directory"));
			return null;
		}

		ExtendedFile extensionDirectory = null;
		if (ExtendedFile.isAbsolutePath(directoryProperty))
		{
			// The path is absolute, so we can just use it.
			extensionDirectory = new ExtendedFile(directoryProperty);
		}
		else
		{
			// The path is relative. So long as the configuration is resource based we can reasonably translate it.
			final IResource resource = agent.IAgent_getConfigurationResource();

			Assertion.wilyAssert(false);

			// With no configuration resource, a relative path is dropped without any message.
			if (resource != null)
			{
				// For a file based resource we canonically extend the parent directory.
				if (resource.IResource_isFileResource())
				{
					// A relative value is resolved against the folder that holds the configuration
					// file. For example, a file in folder A with the value "ext" gives A/ext.
					extensionDirectory = new ExtendedFile(new File(resource.IResource_getLocation()).getParent(), directoryProperty);
				}
				else
				{
					// A relative path cannot be resolved for a non-file resource, so after
					// reporting the error the directory stays null.
					this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Extension_Cannot_Use_Relative_Path_For_System_Resource"));
				}
			}
		}

		// Each failed check reports the canonical path and clears the directory, so later checks
		// and the locator see null.
		if ((extensionDirectory != null) && !extensionDirectory.exists())
		{
			this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Directory_Not_Found", extensionDirectory.safeGetCanonicalPath()));

			extensionDirectory = null;
		}

		if ((extensionDirectory != null) && !extensionDirectory.isDirectory())
		{
			this.getModuleFeedback().error(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Directory_Not_A_Directory", extensionDirectory.safeGetCanonicalPath()));

			extensionDirectory = null;
		}
		
		if (extensionDirectory != null)
		{
			this.getModuleFeedback().info(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Directory_Found", extensionDirectory.safeGetCanonicalPath()));
		}
		
		return extensionDirectory;
	}

	private final IExtensionLocator createExtensionLocator(final IExtensionLocatorPolicy policy, final ExtendedFile extensionDirectory)
	{
		// The policy's locator is returned for a valid directory, otherwise a
		// NullExtensionLocator, so the broker always receives a non-null locator.
		IExtensionLocator locator = null;
		if (extensionDirectory != null)
		{
			locator = policy.createExtensionLocator(this.getModuleFeedback(), this.getStringLocalizer(), extensionDirectory);
		}
		else
		{
			locator = new NullExtensionLocator();
		}
		return locator;
	}

	private final String getAttribute(final IExtension extension, final String attributeName, final String defaultValue)
	{
		final String result = extension.IExtension_getAttributes().getValue(attributeName);
		// An absent attribute yields the default, so version logging prints placeholders such as
		// <Unknown Release>.
		return (result == null) ? defaultValue : result;
	}

	private final void logExtensionVersions()
	{
		// Only agent-type extensions are logged, not the "Eclipse-Plugin" ones that were also
		// loaded.
		final IExtension[] extensions = fBroker.IExtensionBroker_getFilteredExtensionList(kAgentExtensionType);

		for (int index = 0; index < extensions.length; index++)
		{
			final IExtension extension = extensions[index];
			
			final String extensionName = extension.IExtension_getName();

			final String releaseString = this.getAttribute(extension, "com-wily-Release", "<Unknown Release>");
			final String buildString = this.getAttribute(extension, "com-wily-Build", "<Unknown Build>");

			this.getModuleFeedback().verbose(this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Release_And_Build", extensionName, releaseString, buildString));
		}
	}

	/**
	 * Get the extension directory.
	 * 
	 * @return The extension directory.
	 */
	public final ExtendedFile getAgentExtensionDirectory()
	{
		return fAgentExtensionDirectory;
	}

	/**
	 * Get all plugins of the specified type.
	 * 
	 * @param pluginType The type of plugin to retrieve.
	 * 
	 * @return An array of IPlugin.
	 */
	public final IPlugin[] getAgentPluginsByType(final String pluginType)
	{
		return fBroker.IExtensionBroker_getFilteredPluginList(kAgentExtensionType, pluginType);
	}
	
	/**
	 * Register the classloaders of the agent extensions with the server.
	 */
	public void registerExtensionClassloaders(IsengardServerConnectionManager serverConn)
	{
		final IExtension[] extensions = fBroker.IExtensionBroker_getFilteredExtensionList(kAgentExtensionType);
		for (int index = 0; index < extensions.length; index++)
		{
			final IExtension extension = extensions[index];
			final String key = extension.IExtension_getClassloaderKey();
			// Extensions whose classloader key is null or empty are not registered with the
			// server.
			if (key != null && key.length() > 0)
			{
				// register this with the server.
				serverConn.registerClassloader(key, extension.IExtension_getClassLoader());
			}
		}
	}
	
	
	// SHIM METHODS -- replacements for new Class[] and .class forms.
    static Class classForName(String paramString) {
		try {
			try {
				// Resolves the name with the class loader that defined ExtensionAdministrator. A
				// missing class becomes a NoClassDefFoundError that carries the original cause,
				// and it is then passed through rethrow.
				return Class.forName(paramString);
			} catch (ClassNotFoundException localClassNotFoundException) {
				throw new NoClassDefFoundError().initCause(localClassNotFoundException);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
    }
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
          // Because the cast to T is erased, any throwable, checked or not, is thrown as it is
          // without a throws clause. The RuntimeException return type only lets callers write
          // throw rethrow(e).
          throw (T) t; // rely on vacuous cast
    }
}
