package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.extension.IPluginLoaderCallback;

/**
 * This class is responsible for handling OSGi based extensions using classes. It registers the plugin classes
 * reported to its callback.
 *
 */
public abstract class OSGiClassExtensionLoader extends DynamicClassLookup implements IPluginLoaderCallback {
	/**
	 * @param agent {@link IAgent} agent
	 * @param dynamicClassInterface {@link Class} interface
	 * @param constructorParameters {@link Class} array of constructor parameters predefined
	 */
	public OSGiClassExtensionLoader(IAgent agent, Class dynamicClassInterface, Class[] constructorParameters) {
		super(agent, dynamicClassInterface, constructorParameters);
	}

	/**
	 * Gets the extension point name
	 * @return extension point name
	 */
	protected abstract String getExtensionPointName();

	/**
	 * {@inheritDoc}
	 */
	public void loadExtensions() {
		// Intentionally does nothing.
	}

	/**
	 * This is the main callback method of the {@link IPluginLoaderCallback} interface. This method registers the plugin class
	 * under the plugin's name. It handles any {@link Exception} that is thrown and reports it to the agent log.
	 */
	public void onExtensionFound(Object configurationElement, Object extension) {
		// Extensions that are not IOSGiClassPlugin instances are ignored without any message.
		if (extension instanceof IOSGiClassPlugin) {
			try {
				// The class is registered under the plugin name, and the shared localizer is used.
				register(((IOSGiPlugin) extension).getName(), ((IOSGiClassPlugin) extension).getPluginClass(), getStringLocalizer());
			} catch (DuplicateDynamicClassException e) {
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Duplicate_Message",
				configurationElement.toString(), ((IOSGiPlugin) extension).getName(), ((IOSGiPlugin) extension).getName()));
			} catch (InvalidDynamicClassException e) {
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Invalid_Message",
				configurationElement.toString(), ((IOSGiPlugin) extension).getName(), ((IOSGiPlugin) extension).getName()));
				getModuleFeedback().verbose(e);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
				// The plugin name appears twice in the message, in the slots where the file-based
				// loader puts the extension name and the plugin name.
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message",
				configurationElement.toString(), ((IOSGiPlugin) extension).getName(), ((IOSGiPlugin) extension).getName()));
				getModuleFeedback().verbose(e);
			}
		}
	}
}
