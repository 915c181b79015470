package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiAgentPlugin;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.extension.PluginLoader;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

/**
 * Manages loading, creation and registration of classes that implement {@link ITraceSupportFactory}.
 * These are invoked at run-time to produce trace support objects for tracers upon demand.
 */
public final class TraceSupportFactoryLoader extends DynamicClassLookup 
{
	/**
	 * The string used as the plugin type.
	 */
	private static final String kTracerPluginType = "tracesupport"; //$NON-NLS-1$

	/**
	 * The current known compatibile version for tracer plugins.
	 * This is the entry point version.
	 */
	private static final int kCurrentTracerSupportPluginVersion = 1;

	/**
	 * The call signature for the tracer support factory constructor.
	 */
	private final static Class [] kTracerSupportFactoryConstructorParameterTypes = 
	{
		TraceSupportFactoryLoader.iAgentClass == null ? (TraceSupportFactoryLoader.iAgentClass = loadClass("com.dorratra.introscope.agent.IAgent")) : TraceSupportFactoryLoader.iAgentClass
	}; //$NON-NLS-1$
	
	/**
	 * The object through which we can communicate validation failures.
	 */
	private IValidationFeedbackChannel fValidationFeedbackChannel;
	/**
	 * Lazily filled caches for the loadClass results; the null checks mean a racing thread may
	 * load the class twice, which gives the same Class object.
	 */
	static Class iAgentClass;
	static Class traceSupportFactoryClass;
	
	/**
	 * Constructs an instance and loads all the plugins.
	 * @param agent the agent we are working with.
	 */
	public TraceSupportFactoryLoader(IAgent agent)
	{
		// The expected type is ITraceSupportFactory, and constructors must take a single IAgent
		// argument.
		super(agent, traceSupportFactoryClass == null ? (traceSupportFactoryClass = loadClass("com.dorratra.introscope.agent.trace.ITraceSupportFactory")) : traceSupportFactoryClass, kTracerSupportFactoryConstructorParameterTypes);

		// The feedback channel is set only in validation mode; otherwise it stays null and
		// logErrorValidationFeedback does nothing.
		if (AInstrumentationHelper.isValidate())
		{
			fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
		}
		
		// Plugins load while the object is still being constructed, so subclass state is not
		// involved and fValidationFeedbackChannel must already be set.
		loadTracerPlugins();
	}
	
	/**
	 * Creates a tracer support factory based on the class name and parameters given.
	 * @param factoryClassName the name of the factory class to create
	 * @param parameters the parameter string, formatted in attribute-list format.
	 * @return the constructed factory. It will be non-null.
	 * @throws Exception if any problem happens, such as a class not being found,
	 * a constructor not being found, an invalid object being constructed, etc.
	 */
	final public ITraceSupportFactory 
		createTracerSupportFactory
			(
				String factoryClassName,
				String parameters
			) throws Exception
	{
		// load up the parameter information.
		
		AttributeListing factoryParameters = new AttributeListing();
		factoryParameters.load(parameters);
				
		// The agent passed to the constructor comes from the registered entry, not from this
		// loader's agent.
		DynamicClassEntry entry = loadDynamicClassEntry(factoryClassName);
		Class factoryClass = entry.getDynamicClass();
		IAgent factoryAgent = entry.getDynamicAgent();
		
		// Checked before reflection so that a wrong class gives a localized
		// InvalidDynamicClassException instead of a ClassCastException.
		if (!super.getExpectedType().isAssignableFrom(factoryClass))
		{
			throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", factoryClassName)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		Constructor constructor = factoryClass.getConstructor(kTracerSupportFactoryConstructorParameterTypes);
		ITraceSupportFactory factory = (ITraceSupportFactory) constructor.newInstance(new Object[]{factoryAgent});
		Assertion.wilyAssert(false);
		return factory;
	}
	
	public final ITraceSupportFactory
	createTracerSupportFactoryOSGi(final IAgent agent, String factoryClassName, String parameters) throws Exception
	{
		// A one-element array, so the anonymous callback can write the result back.
		final ITraceSupportFactory [] result = {null};

		PluginLoader.loadPlugins
		(
			"com.dorratra.introscope.agent.tracesupport", //$NON-NLS-1$
			new IPluginLoaderCallback(){
				public void 
					onExtensionFound
					(
						Object	configurationElement,
						Object	extension
					)
				{
					// Only the first matching extension is kept; later ones are ignored. Returns
					// null if none matches.
					if (result[0] == null && extension != null && extension instanceof ITraceSupportFactory)
					{
						result[0] = (ITraceSupportFactory)extension;
						
						// The cast assumes the extension also implements IOSGiAgentPlugin; a
						// failure is printed and the extension is still returned.
						try
						{
							((IOSGiAgentPlugin)result[0]).getInstance(agent);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		);
		
		return result[0];
		
	}

	/**
	 * Finds the tracer plugins and loads each of them.
	 */
	private void loadTracerPlugins()
	{
		ExtensionAdministrator extensionAdministrator = super.getAgent().IAgent_getExtensionAdministrator();
		Assertion.wilyAssert(false);

		IPlugin [] plugins = extensionAdministrator.getAgentPluginsByType(kTracerPluginType);
		for (int i = 0; i < plugins.length; i++)
		{
			loadTracerPlugin(plugins[i]);
		}
	}
	
	/**
	 * Loads the tracer plugin referred to.
	 * @param plugin plugin to load.
	 */
	private void loadTracerPlugin(IPlugin plugin)
	{
		// Returns null when the plugin can't be loaded, and the plugin is then skipped; it
		// registers under the class's fully qualified name.
		Class tracerFactoryClass = ExtensionUtilities.loadEntryPointClass(super.getModuleFeedback(), super.getStringLocalizer(), plugin, kCurrentTracerSupportPluginVersion, traceSupportFactoryClass == null ? (traceSupportFactoryClass = loadClass("com.dorratra.introscope.agent.trace.ITraceSupportFactory")) : traceSupportFactoryClass, fValidationFeedbackChannel);
		if (tracerFactoryClass != null)
		{
			IStringLocalizer tracerFactoryLocalizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(super.getStringLocalizer());
			try
			{
				super.register(tracerFactoryClass.getName(), tracerFactoryClass, tracerFactoryLocalizer);
				super.getModuleFeedback().verbose
				(
					super.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
					(
						"Agent_Tracer_Plugin_Registered_Message", //$NON-NLS-1$
						plugin.IPlugin_getOwningExtension().IExtension_getName(),
						plugin.IPlugin_getName()
					)
				);
			}
			catch (DuplicateDynamicClassException ddce)
			{
				String errorMessage =
					super.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
					(
							"Agent_Tracer_Plugin_Duplicate_Message", //$NON-NLS-1$
							plugin.IPlugin_getOwningExtension().IExtension_getSource(),
							plugin.IPlugin_getOwningExtension().IExtension_getName(),
							plugin.IPlugin_getName()
					);
				
				logErrorValidationFeedback(errorMessage, ddce);
				super.getModuleFeedback().error(errorMessage);
				
				super.getModuleFeedback().verbose(ddce);
			}
			catch (InvalidDynamicClassException idce)
			{
				String errorMessage =
					super.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
					(
							"Agent_Tracer_Plugin_Invalid_Message", //$NON-NLS-1$
							plugin.IPlugin_getOwningExtension().IExtension_getSource(),
							plugin.IPlugin_getOwningExtension().IExtension_getName(),
							plugin.IPlugin_getName()
					);

				logErrorValidationFeedback(errorMessage, idce);
				super.getModuleFeedback().error(errorMessage);

				super.getModuleFeedback().verbose(idce);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable t)
			{
				String errorMessage =
					super.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
					(
							"Agent_Tracer_Plugin_Invalid_Message", //$NON-NLS-1$
							plugin.IPlugin_getOwningExtension().IExtension_getSource(),
							plugin.IPlugin_getOwningExtension().IExtension_getName(),
							plugin.IPlugin_getName()
					);
				
				logErrorValidationFeedback(errorMessage, t);
				super.getModuleFeedback().error(errorMessage);
				
				super.getModuleFeedback().verbose(t);
			}
		}		
	}
	
	/**
	 * Logs error validation feedback 
	 * @param message the feedback message to log.
	 * @param cause the cause to log.
	 */
	private void logErrorValidationFeedback(String message, Throwable cause)
	{
		if (fValidationFeedbackChannel != null)
		{
			fValidationFeedbackChannel.error(message, cause);
		}		
	}
	
    static Class loadClass(String className)
    {
      try
      {
        try
        {
          return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
          // Turns a missing class into an unchecked error that keeps the original cause.
          throw new NoClassDefFoundError().initCause(e);
        }
      }
      catch (Throwable t)
      {
        throw rethrowUnchecked(t);
      }
    }
    
	  /**
	   * Generic trick: the unchecked cast to T lets any Throwable escape without a throws clause;
	   * the declared RuntimeException return is never produced.
	   */
	  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	  {
	    throw (T)t;
	  }
}
