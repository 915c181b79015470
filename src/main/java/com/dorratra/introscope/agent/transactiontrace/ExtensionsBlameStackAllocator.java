/*
 * Builds blame stacks for transaction tracing from an extension class supplied at runtime,
 * configured by three agent properties: an enable flag, a clamp and a cache flush period in days.
 * registerExtensionBlameStack reads those properties, subscribes a configuration listener that
 * keeps them current, and records the class. allocateBlameStack then creates an instance through
 * the class's five-argument constructor and wraps it in a DuplicateHandlingBlameStack, or hands
 * out a NullBlameStack when tracing is off or construction throws. Registration must come first,
 * since until then the enable flag keeps its false default.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.DuplicateHandlingBlameStack;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.agent.blame.NullBlameStack;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

public class ExtensionsBlameStackAllocator implements IBlameStackAllocator
{
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final ITransactionTraceListener fListener;	
    private IAllocatorChangeListener fChangeListener;
	/**
	 * Must expose a public constructor taking (IModuleFeedbackChannel, IStringLocalizer,
	 * ITransactionTraceListener, Integer, Long); null until registerExtensionBlameStack runs.
	 */
	private Class fRegisteredExtensionBlameStack;
	private int fTraceClamp;
	/**
	 * Held in milliseconds, already converted from the configured number of days.
	 */
	private long fCacheFlushFrequency;
	/**
	 * Starts false, so allocateBlameStack yields only NullBlameStack until registration loads the
	 * properties.
	 */
	private boolean fTraceEnabled;
	private IAgent fAgent;
	private IConfigurationListener fConfigListener;
    
    // constants to get properties from agent.profile
    public static final String kBundledTraceEnablingProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.enable";
	public static final String kBundledTraceClampProperty = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.clamp";
	public static final String kBundledTraceCacheFlushFrequency = "com.dorratra.introscope.agent.transactiontrace.boundaryTracing.cacheFlushFrequency";

    // defaults used when property is not present in agent.profile
    public static final int kBundledTraceSizeDefaultValue = 1000;
	public static final int kBundledTraceClampDefaultValue = 10000;
	/**
	 * Measured in days; the default of 30 becomes 2,592,000,000 milliseconds.
	 */
	public static final long kBundledTraceCacheFlushDefaultValue = 30;	

    // constants for convert numerical values in time units
	private static final long kNumberOfMillisecsInOneDay = 24*60*60*1000;

	public ExtensionsBlameStackAllocator(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ITransactionTraceListener listener, IAgent agent)
	{
        this.fFeedback = feedback;
        this.fLocalizer = localizer;
        this.fListener = listener;
        this.fChangeListener = null;
        this.fAgent = agent;
	}

	private void checkAndUpdate(IndexedProperties props)
	{
		int traceClamp = props.getIntProperty(kBundledTraceClampProperty, kBundledTraceClampDefaultValue);
		boolean traceEnabled = props.getBooleanProperty(kBundledTraceEnablingProperty, true);
		// The day count is multiplied as a long, so for example 7 days gives 604,800,000 ms
		// without int overflow.
		long cacheFlushFrequency = props.getLongProperty(kBundledTraceCacheFlushFrequency, kBundledTraceCacheFlushDefaultValue) * kNumberOfMillisecsInOneDay; //days in milisec
		
		// Fields and the info log change only when at least one value differs from what is held; a
		// reload with the same values is silent.
		if (traceClamp != fTraceClamp || traceEnabled != fTraceEnabled || fCacheFlushFrequency != cacheFlushFrequency)
		{
			this.fTraceClamp = traceClamp;
			this.fTraceEnabled = traceEnabled;
			this.fCacheFlushFrequency = cacheFlushFrequency;
			fFeedback.info("DependencyMap properties were changed and reconfigured");
		}
	}

	public boolean isTraceExtensionEnabled()
	{
		return fTraceEnabled;
	}
	
	public void registerExtensionBlameStack(Class extensionStack)
	{
		// right here, we register a config listener with the agent
		this.fTraceClamp = fAgent.IAgent_getIndexedProperties().getIntProperty(kBundledTraceClampProperty, kBundledTraceClampDefaultValue);
		this.fTraceEnabled = fAgent.IAgent_getIndexedProperties().getBooleanProperty(kBundledTraceEnablingProperty, true);
		this.fCacheFlushFrequency = (fAgent.IAgent_getIndexedProperties().getLongProperty(kBundledTraceCacheFlushFrequency,
				kBundledTraceCacheFlushDefaultValue)) * kNumberOfMillisecsInOneDay; //days in miliseconds
		
		// Later property changes reach checkAndUpdate through this listener; the values are read
		// directly above so they are set before any change notification arrives.
		this.fConfigListener = new ExtensionStackConfigurationListener(this);
		fAgent.addConfigurationListener(fConfigListener);
		
		this.fRegisteredExtensionBlameStack = extensionStack;
	}
	
	public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy)
	{
		if (fTraceEnabled)
		{
			try
			{
				// The parameter Class objects are loaded once and cached in static fields;
				// getConstructor needs an exact public match, so a class lacking this signature
				// raises NoSuchMethodException and lands in the catch below.
				Constructor c = fRegisteredExtensionBlameStack.getConstructor(new Class[] {moduleFeedbackChannelClass == null ? moduleFeedbackChannelClass = loadClass("com.dorratra.util.feedback.IModuleFeedbackChannel") : moduleFeedbackChannelClass, stringLocalizerClass == null ? stringLocalizerClass = loadClass("com.dorratra.util.text.IStringLocalizer") : stringLocalizerClass, transactionTraceListenerClass == null ? transactionTraceListenerClass = loadClass("com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener") : transactionTraceListenerClass, integerClass == null ? integerClass = loadClass("java.lang.Integer") : integerClass, longClass == null ? longClass = loadClass("java.lang.Long") : longClass});
				// instantiate the proper blame stack
				return new DuplicateHandlingBlameStack((IBlameStack)c.newInstance(new Object[]{fFeedback, fLocalizer, fListener, new Integer(fTraceClamp), new Long(fCacheFlushFrequency)}));
			}
			catch (Exception e)
			{
                // Exceptions here, including one from a null registered class or from the
                // extension's constructor, are logged and fall through to the NullBlameStack
                // return.
                fAgent.IAgent_getModuleFeedback().error("ExtensionsBlameStackAllocator: allocate blame stack failed with " + e.getMessage());
                fAgent.IAgent_getModuleFeedback().debug(e);
			}
		}
		else if (fAgent.IAgent_getModuleFeedback().isDebugEnabled())
		{
			fAgent.IAgent_getModuleFeedback().debug("ExtensionsBlameStackAllocator: allocating a NullBlameStack since BundleTrace was disabled");
		}
		
		// Reached when tracing is disabled or allocation threw an exception.
		return new NullBlameStack();
	}

    public void addAllocatorChangeListener(IAllocatorChangeListener listener)
    {
        synchronized(this)
        {
            if (fChangeListener != null)
            {
                // Only one listener is held; a second registration reaches this assertion, and if
                // wilyFail returns, the new listener replaces the old one.
                Assertion.wilyFail("Error: only one listener currently supported");
            }
            fChangeListener = listener;
        }
    }
	
	/**
	 * Holds an explicit parent reference and forwards each configuration change to the parent's
	 * checkAndUpdate.
	 */
	private static class ExtensionStackConfigurationListener implements IConfigurationListener
	{
		ExtensionsBlameStackAllocator parent;
		
		public ExtensionStackConfigurationListener(ExtensionsBlameStackAllocator parent) {
			this.parent = parent;
		}
		
		public void onChange(IndexedProperties props)
		{
			parent.checkAndUpdate(props);
		}
	}
	static Class moduleFeedbackChannelClass;
	static Class stringLocalizerClass;
	static Class transactionTraceListenerClass;
	static Class integerClass;
	static Class longClass;
	/**
	 * Resolves a class by name; a ClassNotFoundException becomes a NoClassDefFoundError carrying
	 * the original as its cause.
	 */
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
	/**
	 * Casting to the unchecked type parameter lets a checked Throwable leave without being
	 * declared; the RuntimeException return type only lets callers write "throw rethrow(t)".
	 */
	private static <T extends java.lang.Throwable> RuntimeException rethrow(
	java.lang.Throwable t) throws T {
	throw (T) t;
	}
}
