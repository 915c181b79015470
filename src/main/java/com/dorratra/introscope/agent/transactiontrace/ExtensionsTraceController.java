/*
 * Connects an extension plugin to transaction tracing: it looks up an agent plugin of a given type
 * named MapTracingStack, loads its IBlameStack entry class, registers that class with an
 * ExtensionsBlameStackAllocator owned by this controller, then adds the allocator to the agent's
 * component tracer. The controller passes itself to the allocator as the trace listener, so
 * transactions reported by extension stacks arrive at reportTransaction and are forwarded to the
 * listener given at construction. Registration succeeds at most once per instance; later calls
 * only log.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

public class ExtensionsTraceController implements ITransactionTraceListener
{
    private final ITransactionTraceListener fListener;
    private final MetricRecordingAdministrator fAdministrator;
    private final IntervalHeartbeat fHeartbeat;
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final ITransactionEnvironment fTransactionEnv;
	private final IAgent fAgent;
	private final ExtensionsBlameStackAllocator fAllocator;
    /**
     * Plugin version passed to loadEntryPointClass when loading the entry class.
     */
    private static final int kCurrentBlameStackPluginVersion = 1;
	
    private static final String kExpectedExtensionPluginName = "MapTracingStack";
	
	/**
	 * Set only after a successful registration; a failed attempt leaves it false so a later call
	 * can try again.
	 */
	private boolean fWasAllocatorRegistered = false;

	public ExtensionsTraceController(ITransactionTraceListener listener, IAgent agent, MetricRecordingAdministrator administrator, ComponentTracer componentTracer, IntervalHeartbeat heartbeat, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		this.fLocalizer = localizer;
		this.fAdministrator = administrator;
		this.fHeartbeat = heartbeat;
		this.fListener = listener;
		this.fFeedback = feedback;
		this.fTransactionEnv = componentTracer;
		this.fAgent = agent;
		// Passing this as the listener routes every transaction reported by allocated stacks
		// through this controller's reportTransaction.
		this.fAllocator = new ExtensionsBlameStackAllocator(feedback, localizer, this, agent);
	}
    
	public ExtensionsBlameStackAllocator getBlameStackAllocator()
	{
		return fAllocator;
	}
	
	public boolean isTraceExtensionEnabled()
	{
		// Delegates to the allocator, which reports false until it has read the enable property
		// during registration.
		if (fAllocator != null)
		{
			return fAllocator.isTraceExtensionEnabled();
		}
		
		return false;
	}
	
	private Class loadExtensionBlameStackWithPluginType(String pluginType)
	{
		// Look through to ensure that we can actually find a custom plugin that they put it use
		try
		{
			ExtensionAdministrator extensionAdministrator = fAgent.IAgent_getExtensionAdministrator();
			
                Assertion.wilyAssert(false);
				IPlugin plugins[] = extensionAdministrator.getAgentPluginsByType(pluginType);
				
				// Plugins are checked in array order and the name match ignores case; the first
				// match whose entry class loads is returned.
				for (int i = 0; i < plugins.length; i++)
				{
					if (plugins[i].IPlugin_getName().equalsIgnoreCase(kExpectedExtensionPluginName))
					{
						// Requires the entry class to implement IBlameStack at plugin version 1; a
						// null result moves on to the next matching plugin.
						Class pluginClass = ExtensionUtilities.loadEntryPointClass(fAgent.IAgent_getModuleFeedback(),fAgent.IAgent_getStringLocalizer(), plugins[i], 
								kCurrentBlameStackPluginVersion, blameStackClass == null ? blameStackClass = loadClass("com.dorratra.introscope.agent.blame.IBlameStack") : blameStackClass);

						if (pluginClass != null)
						{
							return pluginClass;
						}							
					}
				}
		}
		catch (Exception e)
		{
            // An exception while looking up or loading plugins is logged and the method returns
            // null, which the caller reports as a failed registration.
            fAgent.IAgent_getModuleFeedback().error("ExtensionsTraceController: unable to instantiate normalizer plugin extension " + e.getMessage());
            fAgent.IAgent_getModuleFeedback().debug(e);
		}
		
		return null;
	}
    
	public void registerBlameStackWithPluginType(String pluginType)
	{
		if (!fWasAllocatorRegistered)
		{
			Class extensionBlameStack = loadExtensionBlameStackWithPluginType(pluginType);
			
			if (extensionBlameStack != null)
			{
				// The allocator receives the class and reads its properties before it is added to
				// the component tracer, so the tracer never sees it unconfigured.
				this.fAllocator.registerExtensionBlameStack(extensionBlameStack);
				fAgent.IAgent_getModuleFeedback().info("ExtensionsTraceController: call to register extension of plugintype " + pluginType + " succeeded ");
				fAgent.IAgent_getComponentTracer().addBlameStackAllocator(this.fAllocator);
				fWasAllocatorRegistered = true;
			}
			else
			{
				fAgent.IAgent_getModuleFeedback().error("ExtensionsTraceController: call to register extension of plugintype " + pluginType + " failed ");
			}
		}
		else
		{
			fAgent.IAgent_getModuleFeedback().debug("ExtensionsTraceController: registerBlameStack not registering since we already have a pre-registered allocator");
		}
	}

	public void ITransactionTraceListener_reportTransaction(TransactionComponentData root)
	{
		fListener.ITransactionTraceListener_reportTransaction(root);
	}
	

	/**
	 * Lazily cached IBlameStack class, resolved through loadClass, which turns a missing class
	 * into NoClassDefFoundError.
	 */
	static Class blameStackClass;
	static Class loadClass(String className) {
	try {
	try {
	return Class.forName(className);
	} catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError().initCause(e);
	}
	} catch (Throwable t) {
	throw rethrow(t);
	}
	}
	private static <T extends java.lang.Throwable> RuntimeException rethrow(
	java.lang.Throwable t) throws T {
	throw (T) t;
	}
}
