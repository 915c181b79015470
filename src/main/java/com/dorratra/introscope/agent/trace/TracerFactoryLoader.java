/*
 * Loads tracer factory classes and creates instances of them. On construction it registers the
 * "tracer" plugins from the extension administrator under their class names; duplicate or invalid
 * classes are logged instead of thrown. Factories from OSGi are added later through
 * addAllExtensions. createTracerFactory looks up a registered class by name, checks that it
 * implements ITracerFactory, and builds it reflectively through its four-argument constructor,
 * passing the parsed parameters. When instrumentation validation is on, plugin errors also go to
 * the validation feedback channel.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

final class TracerFactoryLoader extends DynamicClassLookup
{
	private final static String kTracerPluginType = "tracer";
	private final static int kCurrentTracerPluginVersion = 1;
	/**
	 * Factories must declare a public constructor taking exactly these types in this order,
	 * because getConstructor matches only public constructors. The same array is also passed to
	 * the superclass.
	 */
	private final static Class kTracerFactoryConstructorParameterTypes[] = {
		(TracerFactoryLoader.iAgentClass == null ? (TracerFactoryLoader.iAgentClass = loadClassByName("com.dorratra.introscope.agent.IAgent")) : TracerFactoryLoader.iAgentClass), 
		(TracerFactoryLoader.attributeListingClass == null ? (TracerFactoryLoader.attributeListingClass = loadClassByName("com.dorratra.util.properties.AttributeListing")) : TracerFactoryLoader.attributeListingClass), 
		(TracerFactoryLoader.probeIdentificationClass == null ? (TracerFactoryLoader.probeIdentificationClass = loadClassByName("com.dorratra.introscope.agent.trace.ProbeIdentification")) : TracerFactoryLoader.probeIdentificationClass),
		(TracerFactoryLoader.objectClass == null ? (TracerFactoryLoader.objectClass = loadClassByName("java.lang.Object")) : TracerFactoryLoader.objectClass)
	};
	/**
	 * Non-null only when AInstrumentationHelper reports validation mode. Otherwise
	 * logErrorValidationFeedback does nothing.
	 */
	private IValidationFeedbackChannel fValidationFeedbackChannel;

	public TracerFactoryLoader(IAgent agent)
	{
		super(agent, (iTracerFactoryClass == null ? (iTracerFactoryClass = loadClassByName("com.dorratra.introscope.agent.trace.ITracerFactory")) : iTracerFactoryClass), kTracerFactoryConstructorParameterTypes);
		// Assigned before loadTracerPlugins runs, so errors from plugin registration during
		// construction can reach the validation channel.
		if(AInstrumentationHelper.isValidate())
		{
			fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
		}
		loadTracerPlugins();
	}

	/**
	 * Parses the parameters into an AttributeListing, then builds the factory with the agent
	 * stored in the registered entry rather than this loader's agent. The probe identification and
	 * the traced object are passed along as well. Failures in lookup, type checking, constructor
	 * lookup or instantiation are thrown to the caller; in TracerAdministrator, that drops every
	 * factory for the probe.
	 */
	public final ITracerFactory createTracerFactory(String factoryClassName, String parameters, ProbeIdentification identification, Object tracedObject)
	throws Exception
	{
		AttributeListing factoryParameters = new AttributeListing();
		factoryParameters.load(parameters);

		DynamicClassEntry entry = loadDynamicClassEntry(factoryClassName);

		Class factoryClass = entry.getDynamicClass();
		IAgent factoryAgent = entry.getDynamicAgent();
		if (!getExpectedType().isAssignableFrom(factoryClass))
		{
			throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", factoryClassName));
		}

		Constructor constructor = factoryClass.getConstructor(kTracerFactoryConstructorParameterTypes);
		ITracerFactory factory = (ITracerFactory)constructor.newInstance(factoryAgent, factoryParameters, identification, tracedObject);
		Assertion.wilyAssert(false);
		return factory;
	}
	
	/**
	 * Each plugin is handled separately, and a failing plugin is reported and skipped, so the
	 * remaining plugins still load.
	 */
	private void loadTracerPlugins()
	{
		ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
		Assertion.wilyAssert(false);
		IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kTracerPluginType);
		for(int i = 0; i < plugins.length; i++)
		{
			loadTracerPlugin(plugins[i]);
		}
	}
	
	private void loadTracerPlugin(IPlugin plugin)
	{
		// Plugins are checked against version 1 of the tracer plugin contract. A null class skips
		// the plugin without registering it.
		Class tracerFactoryClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), plugin, kCurrentTracerPluginVersion, (iTracerFactoryClass == null ? (iTracerFactoryClass = loadClassByName("com.dorratra.introscope.agent.trace.ITracerFactory")) : iTracerFactoryClass), fValidationFeedbackChannel);
		if(tracerFactoryClass != null)
		{
			IStringLocalizer tracerFactoryLocalizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
			try
			{
				// Registered under its fully qualified class name, which is the name that
				// createTracerFactory is later asked for.
				register(tracerFactoryClass.getName(), tracerFactoryClass, tracerFactoryLocalizer);
				getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Registered_Message", plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
			}
			catch (DuplicateDynamicClassException ddce)
			{
				String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Duplicate_Message", plugin.IPlugin_getOwningExtension().IExtension_getSource(), plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName());
				logErrorValidationFeedback(errorMessage, ddce);
				getModuleFeedback().error(errorMessage);
				getModuleFeedback().verbose(ddce);
			}
			catch (InvalidDynamicClassException idce)
			{
				String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message", plugin.IPlugin_getOwningExtension().IExtension_getSource(), plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName());
				logErrorValidationFeedback(errorMessage, idce);
				getModuleFeedback().error(errorMessage);
				getModuleFeedback().verbose(idce);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable t)
			{
				String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message", plugin.IPlugin_getOwningExtension().IExtension_getSource(), plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName());
				logErrorValidationFeedback(errorMessage, t);
				getModuleFeedback().error(errorMessage);
				getModuleFeedback().verbose(t);
			}
		}
	}

	/**
	 * Merges in the OSGi loader's registrations. TracerAdministrator calls this only after the
	 * OSGi loader has loaded its extensions.
	 */
	public void addAllExtensions(TracerFactoryOSGiLoader tracerFactoryOSGiLoader) {
		super.addAllExtensions(tracerFactoryOSGiLoader);
	}
	
	
	private void logErrorValidationFeedback(String message, Throwable cause) {
		if(fValidationFeedbackChannel != null) {
			fValidationFeedbackChannel.error(message, cause);
		}
	}
	
	static Class iAgentClass;
	static Class attributeListingClass;
	static Class probeIdentificationClass;
	static Class objectClass;
	static Class iTracerFactoryClass;

	/**
	 * Same lookup rule as the class caches above: a missing class surfaces as a
	 * NoClassDefFoundError that keeps the ClassNotFoundException as its cause.
	 */
	static Class loadClassByName( String s )
	{
		try
		{
			return Class.forName( s );
		}
		catch ( ClassNotFoundException e )
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
		}
	}
}
