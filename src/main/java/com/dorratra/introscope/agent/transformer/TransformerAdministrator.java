package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiAgentPlugin;
import com.dorratra.introscope.agent.activation.IOSGiPlugin;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.extension.PlatformCheckUtil;
import com.dorratra.introscope.extension.PluginLoader;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TransformerAdministrator is responsible for configuring, constructing,
 * and invoking ClassFileTransformers.
 */
public final class TransformerAdministrator
{
	/**
	 * Plugin type looked up in the extension administrator for ClassFileTransformer plugins.
	 */
	private static final String kTransformerPluginType = "transformer";
	private static final String kAssemblyTransformerPluginType = "assemblytransformer";
	
	/**
	 * The plugin version passed to the entry-point loader for both class and assembly transformer
	 * plugins.
	 */
	private static final int kCurrentTransformerPluginVersion = 2;
	
	/**
	 * Plugin attribute holding the order. Lower values run first, and a missing or unparseable
	 * value gives 0.
	 */
	private static final String kTransformerOrderKey = "Order";
	private static final int kDefaultTransformerOrder = 0;
	/**
	 * Plugin classes need a public constructor taking exactly one IAgent. Without it, loading
	 * fails with the invalid constructor error.
	 */
	private static final Class[] kTransformerConstructorParameterTypes =
	{ IAgent.class };
	
	/**
	 * This flag indicates whether a dynamic instrumentation transformer is expected to exist.
	 * If it is set and no dynamic transformer exists, a warning is produced to the log.
	 * The default is true.
	 */
	private static volatile boolean sTransformerRequired = true;

	/**
	 * This method sets the flag that controls the warning that is produced by the
	 * agent if no dynamic instrumentation transformer exists.
	 */
	public static void setTransformerRequired(boolean required) {
		sTransformerRequired = required;
	}

	private final IAgent fAgent;
	/**
	 * Each list below is replaced as a whole, never changed in place. Readers can iterate a list
	 * they already hold without locking.
	 */
	private List fTransformers;
	private List fMethodTransformers;
	/**
	 * Guarded by this object's lock, so the no-transformers warning is logged at most once per
	 * administrator.
	 */
	private boolean fHasWarnedAboutNoConfiguredTransformers;
	private List fAssemblyTransformers;
	
	/**
	 * Creates the transformer administrator for the given agent.
	 */
	public TransformerAdministrator(final IAgent agent)
	{
		fAgent = agent;
		// The lists start empty before loading, because the register methods copy the current list
		// and would fail on null.
		fTransformers = Collections.EMPTY_LIST;
		fMethodTransformers = Collections.EMPTY_LIST;
		fHasWarnedAboutNoConfiguredTransformers = false;
		fAssemblyTransformers = Collections.EMPTY_LIST;
		// Class transformer plugins register before OSGi plugins, and assembly transformers last.
		// Entries with equal order keep their registration order.
		loadTransformerPlugins(agent);
		loadOSGiPlugins(agent);
		loadAssemblyTransformerPlugins(agent);
	}

	private final IAgent getAgent()
	{
		return fAgent;
	}

	private final IModuleFeedbackChannel getModuleFeedback()
	{
		return getAgent().IAgent_getModuleFeedback();
	}

	private final IStringLocalizer getStringLocalizer()
	{
		return getAgent().IAgent_getStringLocalizer();
	}
	
	/**
	 * Loads and registers the configured class-file transformer plugins.
	 */
	private final void loadTransformerPlugins(final IAgent agent)
	{
		final ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();
		Assertion.wilyAssert(extensionAdministrator != null);
		final IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kTransformerPluginType);
		for ( int i = 0; i < plugins.length; ++i )
		{
			loadTransformerPlugin(agent, plugins[i]);
		}
	}

	/**
	 * Registers OSGi-provided transformers. Outside an OSGi environment this does nothing.
	 */
	private void loadOSGiPlugins(IAgent agent) {
		// check if this is running in an OSGi environment
		if (!PlatformCheckUtil.getInstance().isOsgiEnvironment()) {
			return;
		}
		
		PluginLoader.loadPlugins("com.dorratra.introscope.agent.transformer", new IPluginLoaderCallback() {
			public void onExtensionFound(Object configurationElement,
					Object extension) {
				IOSGiPlugin plugin = (IOSGiPlugin)extension;

				// Factory plugins are asked for the real instance. If that throws, the plugin is
				// skipped and the stack trace goes to standard error.
				if (plugin != null && plugin instanceof IOSGiAgentPlugin) {
					try {
						plugin = ((IOSGiAgentPlugin)plugin).getInstance(agent);
					}
					catch (Throwable t) {
						t.printStackTrace();
						plugin = null;
					}
				}
				
				// Only plugins that are ClassFileTransformers are registered, always with order
				// 100. They are not checked for IMethodTransformer or IInstrumentationAcceptor.
				if (plugin != null && plugin instanceof ClassFileTransformer) {
					registerTransformer(plugin.getName(), 100, (ClassFileTransformer)plugin);
				}
			}
		});
	}
	
	/**
	 * Loads and registers the configured AssemblyFileTransformer plugins.
	 */
	private final void loadAssemblyTransformerPlugins(final IAgent agent)
	{
		final ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();
		Assertion.wilyAssert(extensionAdministrator != null);
		final IPlugin[] additionalplugins = extensionAdministrator.getAgentPluginsByType(kAssemblyTransformerPluginType);
		for (int i = 0; i < additionalplugins.length; ++i)
		{
			loadAssemblyTransformerPlugin(agent, additionalplugins[i]);
		}

	}
	
	/**
	 * Creates the AssemblyFileTransformer instance for the given plugin and registers it.
	 */
	private final void loadAssemblyTransformerPlugin(final IAgent agent, final IPlugin plugin)
	{
		// Returns null when the plugin could not or chose not to be created. Nothing is registered
		// then.
		AssemblyFileTransformer tranformer = createAssemblyTransformer(agent, plugin);
		if(null != tranformer)
		{
			int order = getOrderParameter (plugin);
			if (tranformer instanceof com.dorratra.introscope.agent.transformer.AssemblyFileTransformer)
			{
				registerAssemblyTransformer(plugin.IPlugin_getName(), order, tranformer);
			}
			IModuleFeedbackChannel moduleFeedback = agent.IAgent_getModuleFeedback();
			IStringLocalizer stringLocalizer = agent.IAgent_getStringLocalizer();
			moduleFeedback.verbose(stringLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_Transformer_Plugin_Registered_Message", plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
		}
	}
	
	/**
	 * Same construction and error handling as createTransformer, but for AssemblyFileTransformer
	 * plugins. Any failure returns null instead of propagating.
	 */
	private final AssemblyFileTransformer createAssemblyTransformer(final IAgent agent, final IPlugin plugin){
		final Class transformerClass = ExtensionUtilities.loadEntryPointClass(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), plugin, kCurrentTransformerPluginVersion, AssemblyFileTransformer.class);
		if ( transformerClass != null )
		{
			try
			{
				final IStringLocalizer localizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(agent.IAgent_getStringLocalizer());
				final IAgent proxyAgent = AgentAdapter.createAdapter(agent, localizer);
				final Constructor constructor = transformerClass.getConstructor(kTransformerConstructorParameterTypes);
				return (AssemblyFileTransformer) constructor.newInstance(new Object[] { proxyAgent });
			}
			catch (final InvocationTargetException ite)
			{
				final Throwable target = ite.getTargetException();
				// A plugin that declines to run is logged at debug level only. Any other
				// constructor failure is logged as an error.
				if ( target instanceof AssemblyFileTransformerShouldNotRunException )
				{
					agent.IAgent_getModuleFeedback().debug(target);
				}
				else
				{
					getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", transformerClass.getName()));
					agent.IAgent_getModuleFeedback().verbose(target);
				}
				return null;
			}
			catch (final NoSuchMethodException nsme)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", transformerClass.getName()));
				return null;
			}
			catch (final SecurityException se)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", transformerClass.getName()));
				return null;
			}
			catch (final Throwable t)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", transformerClass.getName()));
				agent.IAgent_getModuleFeedback().verbose(t);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Copy-on-write: a new sorted list is built and then published. Transforms already iterating
	 * the old list are unaffected.
	 */
	public final synchronized void registerAssemblyTransformer(final String name, final int order, final AssemblyFileTransformer transformer)
	{
		final List transformers = new ArrayList();
		transformers.addAll(fAssemblyTransformers);
		transformers.add(new TransformerEntry(name, order, transformer));
		// The sort is stable, so equal orders keep registration order. For example, orders 5, -2
		// and 5 (A, B, C) run as B, A, C.
		Collections.sort(transformers);
		fAssemblyTransformers = transformers;
	}
	
	private final synchronized List getAssemblyTransformers()
	{
		return fAssemblyTransformers;
	}
	
	/**
	 * Transform an Assembly
	 */
	public void transformAssembly(final int AssemblyID, final String AssemblyPath){
		// Works on a snapshot of the list; transformers registered during the loop are not called
		// until the next assembly.
		final List transformers = getAssemblyTransformers();
		if (!transformers.isEmpty())
		{
			for (int i = 0; i < transformers.size(); ++i)
			{
				TransformerEntry entry = (TransformerEntry) transformers.get(i);			
				doTransformAssembly(entry.getName(), (AssemblyFileTransformer) entry.getTransformer(), AssemblyID, AssemblyPath);
			}
		}
	}
	
	/**
	 * An Exception from one transformer is logged, and the remaining transformers still run.
	 * Errors are not caught.
	 */
	private void doTransformAssembly(final String transformerName, final AssemblyFileTransformer transformer, final int AssemblyID, final String AssemblyPath){
		try
		{
			transformer.transform(AssemblyID, AssemblyPath);
		}
		catch (final Exception e)
		{
		  getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Method_Transformer_Transform_Error_Message", transformerName, String.valueOf(AssemblyID), AssemblyPath));
		  getModuleFeedback().verbose(e); 
		}
	}
	
	/**
	 * Creates the class-file transformer for the given plugin and registers it.
	 */
	private final void loadTransformerPlugin(final IAgent agent, final IPlugin plugin)
	{
		ClassFileTransformer transformer = createTransformer(agent, plugin);
		if ( transformer != null )
		{
			final int order = getOrderParameter(plugin);
			registerTransformer(plugin.IPlugin_getName(), order, transformer);
			if ( transformer instanceof IMethodTransformer )
			{
				registerMethodTransformer(plugin.IPlugin_getName(), order, (IMethodTransformer) transformer);
			}
			// Acceptors are given the class loader that loaded this administrator.
			if ( transformer instanceof IInstrumentationAcceptor )
			{
				((IInstrumentationAcceptor)transformer).setAgentClassLoader(getClass().getClassLoader());
			}
			agent.IAgent_getModuleFeedback().verbose(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transformer_Plugin_Registered_Message", plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
		}
	}

	/**
	 * Creates the transformer instance represented by the given plugin.
	 */
	private final ClassFileTransformer createTransformer(final IAgent agent, final IPlugin plugin)
	{
		// Returns null when loading, constructing or the plugin's own refusal prevents an
		// instance. The cause is already logged.
		final Class transformerClass = ExtensionUtilities.loadEntryPointClass(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), plugin, kCurrentTransformerPluginVersion, ClassFileTransformer.class);
		if ( transformerClass != null )
		{
			try
			{
				final IStringLocalizer localizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(agent.IAgent_getStringLocalizer());
				final IAgent proxyAgent = AgentAdapter.createAdapter(agent, localizer);
				final Constructor constructor = transformerClass.getConstructor(kTransformerConstructorParameterTypes);
				return (ClassFileTransformer) constructor.newInstance(new Object[] { proxyAgent });
			}
			catch (final InvocationTargetException ite)
			{
				final Throwable target = ite.getTargetException();
				// Declining with ClassFileTransformerShouldNotRunException is expected, so it is
				// logged at debug level only.
				if ( target instanceof ClassFileTransformerShouldNotRunException )
				{
					agent.IAgent_getModuleFeedback().debug(target);
				}
				else
				{
					getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", transformerClass.getName()));
					agent.IAgent_getModuleFeedback().verbose(target);
				}
				return null;
			}
			catch (final NoSuchMethodException nsme)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", transformerClass.getName()));
				return null;
			}
			catch (final SecurityException se)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", transformerClass.getName()));
				return null;
			}
			catch (final Throwable t)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", transformerClass.getName()));
				agent.IAgent_getModuleFeedback().verbose(t);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Retrieve the configured order parameter for instantiation order.
	 */
	private final int getOrderParameter(final IPlugin plugin)
	{
		final IStringDictionaryReader attributesReader = plugin.IPlugin_getAttributes();
		// Example: "10" gives 10. A missing value, "abc" or " 5" (parseInt does not trim) gives 0.
		final String orderString = attributesReader.getValue(kTransformerOrderKey);
		if ( orderString != null )
		{
			try
			{
				return Integer.parseInt(orderString);
			}
			catch (final NumberFormatException nfe)
			{
				// stay at the defined default (0)
			}
		}
		return kDefaultTransformerOrder;
	}

	/**
	 * This method is public to allow applications to dynamically register
	 * their own transformers.
	 */
	public final synchronized void registerTransformer(final String name, final int order, final ClassFileTransformer transformer)
	{
		final List transformers = new ArrayList();
		transformers.addAll(fTransformers);
		transformers.add(new TransformerEntry(name, order, transformer));
		Collections.sort(transformers);
		fTransformers = transformers;
	}

	/**
	 * This method is public to allow applications to dynamically register
	 * their own method transformers.
	 */
	public final synchronized void registerMethodTransformer(final String name, final int order, final IMethodTransformer transformer)
	{
		final List transformers = new ArrayList();
		transformers.addAll(fMethodTransformers);
		transformers.add(new TransformerEntry(name, order, transformer));
		Collections.sort(transformers);
		fMethodTransformers = transformers;
	}
	
	/**
	 * Retrieve the current ordered list of transformers.
	 */
	private final synchronized List getTransformers()
	{
		return fTransformers;
	}

	/**
	 * Retrieve the current ordered list of method transformers.
	 */
	private final synchronized List getMethodTransformers()
	{
		return fMethodTransformers;
	}
	
	/**
	 * Called from several entry points. The flag makes sure the warning appears only once.
	 */
	private synchronized void warnAboutNoConfiguredTransformers() {
		if (!fHasWarnedAboutNoConfiguredTransformers) {
			fHasWarnedAboutNoConfiguredTransformers = true;
			getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transformer_No_Transformers_Configured_Message"));
		}
	}
	
	/**
	 * Transform a class before definition/redefinition.
	 * 
	 * @param classLoaderIsAvailable whether the defining class loader is available
	 * @param loader the defining class loader of the class to be transformed
	 * @param className the name of the class to be transformed
	 * @param classBeingRedefined if this is a redefinition, the class being redefined, otherwise
	 *        null
	 * @param protectionDomain the protection domain of the class being defined
	 * @param classfileBuffer the input byte buffer in class file format
	 * @return a well-formed class file buffer (the result of the transform), if the transformation
	 *         was performed. if no transformation occurs, this must be null.
	 */
	public final byte[] transformClass(final boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
	{
		// Each transformer receives the previous one's output. A transformer that returns null or
		// throws leaves the bytes unchanged.
		byte[] current = classfileBuffer;
		final List transformers = getTransformers();
		if (!transformers.isEmpty())
		{
			for (int i = 0; i < transformers.size(); ++i)
			{
				TransformerEntry entry = (TransformerEntry) transformers.get(i);			
				current = doTransformClass(entry.getName(), (ClassFileTransformer) entry.getTransformer(), classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain, current);
			}
		}
		else
		{
			warnAboutNoConfiguredTransformers();
		}
		// The check is by reference. If every transformer returned null, failed, or returned the
		// same array, the result is null, meaning no change.
		return current == classfileBuffer ? null : current;
	}
	
	/**
	 * Perform the call to the configured class transformer, falling back to the
	 * input bytes if the transformer returns null or fails.
	 */
	private byte[] doTransformClass(final String transformerName, final ClassFileTransformer transformer, final boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
	{
		byte[] results = null;
		try
		{
			results = transformer.transform(classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
		}
		catch (final Exception e)
		{
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transformer_Transform_Error_Message", transformerName, className));
			getModuleFeedback().verbose(e);
		}
		return results == null ? classfileBuffer : results;
	}

	/**
	 * Transforms the specified method with all registered method transformers.
	 * 
	 * @param modeledClass the method's class
	 * @param modeledMethod the method being processed
	 * @param byteCode the method's byte code
	 * @return the byte code for the updated method, or null if no transformer changed it
	 */
	public byte[] transformMethod(IModeledClass modeledClass, IModeledMethod modeledMethod, final byte[] byteCode, final Object contextCallback)
	{
		// Chained like transformClass. The output of one method transformer is the input to the
		// next.
		byte[] current = byteCode;
		final List transformers = getMethodTransformers();
		if (!transformers.isEmpty())
		{
			for (int i = 0; i < transformers.size(); ++i)
			{
				TransformerEntry entry = (TransformerEntry) transformers.get(i);
				current = doTransformMethod(entry.getName(), (IMethodTransformer) entry.getTransformer(), modeledClass, modeledMethod, current, contextCallback);
			}
		}
		else
		{
			warnAboutNoConfiguredTransformers();
		}
		// By reference, as in transformClass. null means no transformer produced new byte code.
		return current == byteCode ? null : current;
	}
	
	/**
	 * Perform the call to the configured method transformer, falling back to the
	 * input bytes if the transformer returns null or fails.
	 */
	private byte[] doTransformMethod(final String transformerName, final IMethodTransformer transformer, final IModeledClass modeledClass, final IModeledMethod modeledMethod, final byte[] byteCode, final Object contextCallback)
	{
		byte[] results = null;
		try
		{
			results = transformer.transform(modeledClass, modeledMethod, byteCode, contextCallback);
		}
		catch (final Exception e)
		{
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Method_Transformer_Transform_Error_Message", transformerName, modeledClass.getClassName().getContainerAndPackageAndNameString(), modeledMethod.getMethodName().getNameString()));
			getModuleFeedback().verbose(e);
		}
		return results == null ? byteCode : results;
	}

	/**
	 * This method is used to propagate an Instrumentation object instance to
	 * the registered IInstrumentationAcceptor instances.
	 */
	public void setInstrumentation(final Object instrumentation, OnInstrumentationAcceptedCallback callback)
	{
		// Only class transformers are offered the Instrumentation, in their registered order. The
		// callback is passed through to each acceptor.
		final List transformers = getTransformers();
		if ( transformers.isEmpty() == false )
		{
			for ( int i = 0; i < transformers.size(); ++i )
			{
				final TransformerEntry entry = (TransformerEntry) transformers.get(i);
				final ClassFileTransformer transformer = entry.getClassTransformer();
				if ( transformer instanceof IInstrumentationAcceptor )
				{
					((IInstrumentationAcceptor)transformer).setInstrumentation(instrumentation, callback);
				}
			}
		}
		else
		{
			// No transformers means nobody can accept the Instrumentation. The once-only warning
			// is logged instead.
			warnAboutNoConfiguredTransformers();
		}
	}
	
	/**
	 * Returns the first registered transformer that implements IDynamicInstrumentationTransformer
	 * if such a transformer exists. If none is found, this method returns null and,
	 * if a transformer is required, logs a warning.
	 * 
	 * @return The registered transformer of type IDynamicInstrumentationTransformer, or null.
	 */
	public IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer()
	{
		IDynamicInstrumentationTransformer dynamicTransformer = null;
		final List transformers = getTransformers();
		if (!transformers.isEmpty())
		{
			for (int i = 0; i < transformers.size(); ++i)
			{
				final TransformerEntry entry = (TransformerEntry) transformers.get(i);
				final ClassFileTransformer transformer = entry.getClassTransformer();
				if (transformer instanceof IDynamicInstrumentationTransformer)
				{
					dynamicTransformer = (IDynamicInstrumentationTransformer)transformer;
					break;
				}
			}
		}
		else if (sTransformerRequired)
		{
			// no registered transformers means that we can't find a dynamic instrumentation transformer
			warnAboutNoConfiguredTransformers();
		}

		// if we haven't found a transformer, this may be an issue.
		if (dynamicTransformer == null && sTransformerRequired)
		{
			getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transformer_No_Dynamic_Instrumentation_Message"));
		}
		
		return dynamicTransformer;
	}

	/**
	 * Entries are matched by reference to myTransformer. The name and order arguments do not
	 * affect what is removed.
	 */
	public synchronized void unregisterTransformer(String bootstrapTransformer, int bootstrapTransformerOrder, ClassFileTransformer myTransformer)
	{
		final List transformers = new ArrayList();
		for (Object o : fTransformers)
		{
			if (((TransformerEntry)o).getClassTransformer() == myTransformer)
			{
				continue;
			}
			else
			{
				transformers.add(o);
			}
		}
		// Removing entries keeps the list ordered, so the result stays in order.
		Collections.sort(transformers);
		fTransformers = transformers;
	};
	
	/**
	 * Objects of this private type are used to manage a configured transformer
	 * and its configured order.
	 */
	private static final class TransformerEntry implements Comparable
	{
		private final String fName;
		private final int fOrder;
		private final Object fTransformer;
		
		public TransformerEntry(final String name, final int order, final Object transformer)
		{
			fName = name;
			fOrder = order;
			fTransformer = transformer;
		}

		public String getName()
		{
			return fName;
		}
		
		/**
		 * Casts the stored object. This only holds for entries created by registerTransformer.
		 */
		public ClassFileTransformer getClassTransformer()
		{
			return (ClassFileTransformer)getTransformer();
		}

		public IMethodTransformer getMethodTransformer()
		{
			return (IMethodTransformer)getTransformer();
		}

		public Object getTransformer()
		{
			return fTransformer;
		}
		
		/**
		 * A negative result means this entry runs first. For example, order -2 against 5 gives -7.
		 */
		public int compareTo(final Object o)
		{
			final TransformerEntry entry = (TransformerEntry) o;
			return fOrder - entry.fOrder;
		}
	}
};
