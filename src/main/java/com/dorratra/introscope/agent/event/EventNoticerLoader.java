/*
 * Loads and creates event noticer instances for the agent, building on the dynamic class lookup
 * base. The constructor gives the base the IEventNoticer interface and a constructor signature
 * taking one IAgent, then tries to register each plugin the extension administrator lists under
 * the eventnoticer type. Each usable plugin class is registered under its own class name with a
 * localizer from its owning extension, and failures are reported to module feedback rather than
 * thrown. Later lookups by name go through the base and are cast to IEventNoticer.
 */
package com.dorratra.introscope.agent.event;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InstantiableDynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

final class EventNoticerLoader extends InstantiableDynamicClassLookup {
	private static final String kEventNoticerPluginType = "eventnoticer";
	private static final int kCurrentEventNoticerPluginVersion = 1;
	/**
	 * Each cache is filled on first use by the conditional expressions below and reused once set.
	 */
	static Class  agentClassCache;
	static Class eventNoticerClassCache;

	/**
	 * The constructor signature required of noticer classes: one IAgent parameter, matching the
	 * array built in getConstructorParameters.
	 */
	private static final Class[] kEventNoticerConstructorParameterTypes = 
	{
		((agentClassCache == null) ? 
			(agentClassCache = classForName("com.dorratra.introscope.agent.IAgent"))
			: agentClassCache )
	};

	public EventNoticerLoader(IAgent agent) {
		super(agent, 
			((eventNoticerClassCache == null) ? 
			(eventNoticerClassCache = classForName("com.dorratra.introscope.agent.event.IEventNoticer"))
			: eventNoticerClassCache ), 
			kEventNoticerConstructorParameterTypes);
		// Plugins are registered during construction, so their names can be loaded as soon as the
		// constructor returns.
		loadEventNoticerPlugins();
	}

	/**
	 * Supplies the single argument for the signature above; its order and types must stay in step
	 * with that array.
	 */
	protected Object[] getConstructorParameters(IAgent agent) {
		Object[] result = { agent };
		return result;
	}

	public IEventNoticer loadEventNoticer(String eventNoticingClass) {
		return (IEventNoticer) load(eventNoticingClass);
	}
	
	private void loadEventNoticerPlugins() {
		ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
		Assertion.wilyAssert(false);

		IPlugin[] eventNoticerPlugins = extensionAdministrator.getAgentPluginsByType(kEventNoticerPluginType);
		for (int i = 0; i < eventNoticerPlugins.length; ++i) {
			loadEventNoticerPlugin(eventNoticerPlugins[i]);
		}
	}

	private void loadEventNoticerPlugin(IPlugin eventNoticerPlugin) {
		// The entry class is checked against plugin version 1 and the IEventNoticer type; a null
		// result skips this plugin.
		Class eventNoticerClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(),
				eventNoticerPlugin, kCurrentEventNoticerPluginVersion, 
				(eventNoticerClassCache == null) ? 
				(eventNoticerClassCache = classForName("com.dorratra.introscope.agent.event.IEventNoticer"))
				: eventNoticerClassCache
		);

		if (eventNoticerClass != null) {
			IStringLocalizer eventNoticerStringLocalizer = eventNoticerPlugin.IPlugin_getOwningExtension()
					.IExtension_getStringLocalizer(getStringLocalizer());

			try {

				// The full class name is the key, so callers must pass that exact name to
				// loadEventNoticer.
				register(eventNoticerClass.getName(), eventNoticerClass, eventNoticerStringLocalizer);

				getModuleFeedback()
						.verbose(
								getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
										"Agent_Event_Noticer_Plugin_Registered_Message",
										eventNoticerPlugin.IPlugin_getOwningExtension().IExtension_getName(),
										eventNoticerPlugin.IPlugin_getName()));
			} catch (DuplicateDynamicClassException ex) {
				// An error names the extension source, extension and plugin, and the stack trace
				// goes to verbose output; the loop then moves to the next plugin.
				getModuleFeedback().error(
						getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
								"Agent_Event_Noticer_Plugin_Duplicate_Message",
								eventNoticerPlugin.IPlugin_getOwningExtension().IExtension_getSource(),
								eventNoticerPlugin.IPlugin_getOwningExtension().IExtension_getName(),
								eventNoticerPlugin.IPlugin_getName()));
				getModuleFeedback().verbose(ex);
			} catch (InvalidDynamicClassException ex) {
				getModuleFeedback().error(
						getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
								"Agent_Event_Noticer_Plugin_Invalid_Message",
								eventNoticerPlugin.IPlugin_getOwningExtension().IExtension_getSource(),
								eventNoticerPlugin.IPlugin_getOwningExtension().IExtension_getName(),
								eventNoticerPlugin.IPlugin_getName()));
				getModuleFeedback().verbose(ex);
			}
		}
	}
	
	/* package */ static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			// Wraps the checked exception in an error with the original as cause, so static
			// initializers and constructor arguments can call this without a throws clause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
