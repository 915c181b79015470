/*
 * Builds and hands out method tracers for instrumented probes. A loadTracer or
 * loadParameterizedTracer call works out the probe's runtime class name and asks ProbeLookup for a
 * ProbeInformation. When ProbeLookup needs one, it calls back through ProbeInformationCreator into
 * createTracerFactories, which parses the comma-separated tracer encoding into factory instances.
 * The ProbeInformation then yields an InvocationData tracer. Tracer and name-formatter factories
 * come from loaders that are filled at construction, with OSGi extensions merged in. If a
 * sustainability service has been set through setService, each load starts a sustainability trace
 * and attaches it to the returned tracer. Calls made on an AgentFactoryThread get inert tracers
 * instead.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.sustainability.ISustainabilityService;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.classfile.NativeClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class TracerAdministrator
{
	
	/**
	 * Volatile so that a service set by setService on one thread is seen by tracing threads
	 * without locking. Null means no sustainability traces are started.
	 */
	private volatile ISustainabilityService fService;
	/**
	 * Shared zero-length result for failed factory creation, so callers get an empty array and
	 * never null.
	 */
	private static final ITracerFactory kTracerFactoryEmptyArray[] = new ITracerFactory[0];
	private static final InvocationHandler sNoOpHandler = new NoOpInvocationHandler();
	/**
	 * Proxy implementing IMethodTracer whose every call goes to sNoOpHandler and does nothing. The
	 * interface Class is resolved by name on first use and cached in iMethodTracerClass.
	 */
	private static final IMethodTracer sNoOpMethodTracer = (IMethodTracer)Proxy.newProxyInstance((TracerAdministrator.iMethodTracerClass == null ? (TracerAdministrator.iMethodTracerClass = loadClassByName("com.dorratra.introscope.agent.trace.IMethodTracer")) : TracerAdministrator.iMethodTracerClass).getClassLoader(), new Class[] {
    (TracerAdministrator.iMethodTracerClass == null ? (TracerAdministrator.iMethodTracerClass = loadClassByName("com.dorratra.introscope.agent.trace.IMethodTracer")) : TracerAdministrator.iMethodTracerClass)
	}, sNoOpHandler);
	/**
	 * Inert parameterized tracer, returned on the same AgentFactoryThread path as
	 * sNoOpMethodTracer.
	 */
	private static final IParameterizedMethodTracer sNoOpParameterizedTracer = new EmptyMethodTracer();
	private final IAgent fAgent;
	private final ProbeLookup fProbeLookup;
	private final TracerFactoryOSGiLoader fTracerFactoryOSGiLoader;
	private final NameFormatterOSGiLoader fNameFormatterOSGiLoader;
	private final TracerFactoryLoader fTracerFactoryLoader;
	private final NameFormatterLoader fNameFormatterLoader;
	private final TraceSupportFactoryLoader fTraceSupportFactoryLoader;
	/**
	 * Maps a method descriptor string to its parsed IMethodSignature. It is filled only by
	 * getClassFileMethodDescriptor, which writes while holding the map's own lock.
	 */
	private final Map fMethodDescriptorCache;
	private final ComponentTracer fComponentTracer;

	public TracerAdministrator(IAgent agent)
	{
		fAgent = agent;
		fComponentTracer = agent.IAgent_getComponentTracer();
		fMethodDescriptorCache = new HashMap();
		fProbeLookup = new ProbeLookup(new ProbeInformationCreator());
		fTracerFactoryLoader = new TracerFactoryLoader(agent);
		fNameFormatterLoader = new NameFormatterLoader(agent);
		fTraceSupportFactoryLoader = new TraceSupportFactoryLoader(agent);
		fTracerFactoryOSGiLoader = new TracerFactoryOSGiLoader(agent);
		fNameFormatterOSGiLoader = new NameFormatterOSGiLoader(agent);
		// The OSGi loaders must load their extensions before their contents are merged into the
		// plain loaders below. The tracer factory loader has already registered its own plugins in
		// its constructor.
		fTracerFactoryOSGiLoader.loadExtensions();
		fNameFormatterOSGiLoader.loadExtensions();
		fTracerFactoryLoader.addAllExtensions(fTracerFactoryOSGiLoader);
		fNameFormatterLoader.addAllExtensions(fNameFormatterOSGiLoader);
	}

	private IAgent getAgent()
	{
		return fAgent;
	}

	private IModuleFeedbackChannel getModuleFeedback()
	{
		return getAgent().IAgent_getModuleFeedback();
	}

	private IStringLocalizer getStringLocalizer()
	{
		return getAgent().IAgent_getStringLocalizer();
	}

	public final void registerNameFormatter(String nameFormatterName, Class nameFormatterClass, IStringLocalizer nameFormatterLocalizer)
	throws DuplicateDynamicClassException, InvalidDynamicClassException
	{
		fNameFormatterLoader.register(nameFormatterName, nameFormatterClass, nameFormatterLocalizer);
	}

	public final INameFormatter loadNameFormatter(String nameFormatterName)
	{
		return fNameFormatterLoader.loadNameFormatter(nameFormatterName);
	}

	public final ITraceSupportFactory loadTraceSupport(String tracerSupportName, String parameters)
	{
		ITraceSupportFactory result = null;
		try
		{
			result = fTraceSupportFactoryLoader.createTracerSupportFactory(tracerSupportName, parameters);
		}
		catch (Exception e)
		{
			// Failures are only logged at verbose level, and the caller receives null.
			getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Creation_Error_Message", tracerSupportName));
			getModuleFeedback().verbose(e);
		}
		return result;
	}

	public final ITraceSupportFactory loadTraceSupportOSGi(String tracerSupportName, String parameters)
	{
		ITraceSupportFactory result = null;
		try
		{
			result = fTraceSupportFactoryLoader.createTracerSupportFactoryOSGi(fAgent, tracerSupportName, parameters);
		}
		catch (Exception e)
		{
			getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Creation_Error_Message", tracerSupportName));
			getModuleFeedback().verbose(e);
		}
		return result;
	}

	public final void registerTracer(String tracerFactoryName, Class tracerFactoryClass, IStringLocalizer tracerFactoryLocalizer)
	throws DuplicateDynamicClassException, InvalidDynamicClassException {
		fTracerFactoryLoader.register(tracerFactoryName, tracerFactoryClass, tracerFactoryLocalizer);
	}

	/**
	 * Returns a tracer that is already started for one probe hit. The two branches differ only in
	 * whether a sustainability trace is started and attached. In both branches, a thread whose
	 * class equals AgentFactoryThread gets the no-op proxy. Subclasses of that thread class do not
	 * match equals and are traced normally.
	 */
	public final IMethodTracer loadTracer(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding) {
		if (fService != null) {
			ISustainabilityServiceTrace trace = fService.startSustainabilityTrace();
			if (Thread.currentThread().getClass().equals((agentFactoryThreadClass == null ? (agentFactoryThreadClass = loadClassByName("com.dorratra.introscope.agent.AgentFactoryThread")) : agentFactoryThreadClass))) {
				return sNoOpMethodTracer;
			}
			ProbeInformation probeInfo = getProbeInformation(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
			InvocationData externalTracer = getExternalTracer(probeInfo, tracedObject);
			// A null trace from the service is simply not attached.
			if (trace != null) {
				externalTracer.setSustainabilityTrace(trace);
			}
			externalTracer.IMethodTracer_startTrace();
			return externalTracer;
		}
		if (Thread.currentThread().getClass().equals((agentFactoryThreadClass == null ? (agentFactoryThreadClass = loadClassByName("com.dorratra.introscope.agent.AgentFactoryThread")) : agentFactoryThreadClass))) {
			return sNoOpMethodTracer;
		}
		ProbeInformation probeInfo = getProbeInformation(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
		InvocationData externalTracer = getExternalTracer(probeInfo, tracedObject);
		externalTracer.IMethodTracer_startTrace();
		return externalTracer;
	}

	/**
	 * Works like loadTracer, except that the tracer is not started here. Instead, space for the
	 * probe method's parameters is sized from its descriptor, which is parsed through the
	 * descriptor cache.
	 */
	public IParameterizedMethodTracer loadParameterizedTracer(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding) {
		if (fService != null) {
			ISustainabilityServiceTrace trace = fService.startSustainabilityTrace();
			if (Thread.currentThread().getClass().equals((agentFactoryThreadClass == null ? (agentFactoryThreadClass = loadClassByName("com.dorratra.introscope.agent.AgentFactoryThread")) : agentFactoryThreadClass))) {
				return sNoOpParameterizedTracer;
			}
			ProbeInformation probeInfo = getProbeInformation(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
			InvocationData externalTracer = getExternalTracer(probeInfo, tracedObject);
			externalTracer.allocateSpaceForParameters(getClassFileMethodDescriptor(probeMethodDescriptor));
			if (trace != null) {
				externalTracer.setSustainabilityTrace(trace);
			}
			return externalTracer;
		}
		if (Thread.currentThread().getClass().equals((agentFactoryThreadClass == null ? (agentFactoryThreadClass = loadClassByName("com.dorratra.introscope.agent.AgentFactoryThread")) : agentFactoryThreadClass))) {
			return sNoOpParameterizedTracer;
		}
		ProbeInformation probeInfo = getProbeInformation(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
		InvocationData externalTracer = getExternalTracer(probeInfo, tracedObject);
		externalTracer.allocateSpaceForParameters(getClassFileMethodDescriptor(probeMethodDescriptor));
		return externalTracer;
	}

	/**
	 * Uses the name that NameUtilities derives from the traced instance when there is one, and
	 * otherwise the declared probe class name.
	 */
	private String getRuntimeFullClassName(String probeClassName, Object tracedObject)
	{
		if(tracedObject != null)
		{
			return NameUtilities.getFullClassName(tracedObject);
		}
		return probeClassName;
	}

	private ProbeInformation getProbeInformation(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding)
	{
		String runtimeFullClassName = getRuntimeFullClassName(probeClassName, tracedObject);
		return fProbeLookup.getProbeInformation(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName, tracedObject, tracerEncoding);
	}

	/**
	 * Called back by ProbeLookup through ProbeInformationCreator. The identification carries both
	 * the declared and the runtime class names.
	 */
	private ProbeInformation createProbeInformation(String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName, Object tracedObject, String tracerEncoding)
	{
		ProbeIdentification identification = new ProbeIdentification(probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName);
		ITracerFactory[] tracerFactories = createTracerFactories(tracerEncoding, identification, tracedObject);
		return new ProbeInformation(fAgent, identification, tracerFactories);
	}

	/**
	 * Reads tracerEncoding as alternating factory class names and parameter strings, separated by
	 * commas. For example, "A,p1,B,p2" gives 4 tokens and two factories: A built with p1 and B
	 * built with p2. An odd trailing token is ignored because the array length is tokenCount / 2.
	 * A parameter string therefore cannot contain a comma. Any exception is logged and the shared
	 * empty array is returned, so one bad factory drops every factory for the probe.
	 */
	private ITracerFactory[] createTracerFactories(String tracerEncoding, ProbeIdentification identification, Object tracedObject)
	{
		try
		{
			StringTokenizer tokenizer = new StringTokenizer(tracerEncoding, ",");
			Assertion.wilyAssert(false);
			int tokenCount = tokenizer.countTokens();
			Assertion.wilyAssert(false);
			ITracerFactory[] tracerFactories = new ITracerFactory[tokenCount / 2];
			IMetricNameFormatListener[] tracerFactoriesListeners = null;
			boolean hasListeners = false;
			
			for(int i = 0; i < tracerFactories.length; i++)
			{
				String factoryClassName = tokenizer.nextToken();
				String parameters = tokenizer.nextToken();
				tracerFactories[i] = fTracerFactoryLoader.createTracerFactory(factoryClassName, parameters, identification, tracedObject);
				
				if(tracerFactories[i] != null)
				{
					// Factories that implement IMetricNameFormatListener are collected at their
					// own index, to be wired to the other factories after the loop.
					if(tracerFactories[i] instanceof IMetricNameFormatListener)
					{
						hasListeners = true;
						if(tracerFactoriesListeners == null)
						{
							// Sized like tracerFactories so that listener slots line up with
							// factory indexes. Slots of factories that are not listeners stay
							// null.
							tracerFactoriesListeners = new IMetricNameFormatListener[tokenCount/2];
						}
						tracerFactoriesListeners[i] = (IMetricNameFormatListener) tracerFactories[i];
					}
				}
			}
			
			if(hasListeners)
			{
				for(int i = 0; i < tracerFactoriesListeners.length; i++)
				{
					if(tracerFactoriesListeners[i] != null)
					{
						// Each listener is registered with every other factory but not with
						// itself. For example, with three factories where only index 1 listens,
						// factories 0 and 2 receive it as a listener.
						for(int j = 0; j < tracerFactories.length; j++)
						{
							if (j != i)
							{
								tracerFactories[j].ITracerFactory_addMetricNameFormatListener(tracerFactoriesListeners[i]);
							}
						}
					}
				}
			}
			return tracerFactories;
		}
		catch (Exception e)
		{
			getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Creation_Error_Message",  tracerEncoding));
			getModuleFeedback().verbose(e);
			e.printStackTrace();
		}
		return kTracerFactoryEmptyArray;
	}

	private InvocationData getExternalTracer(ProbeInformation probeInfo, Object tracedObject)
	{
		// The component tracer's old-mode flag is passed along on every request.
		return probeInfo.getExternalTracer(getAgent(), tracedObject, fComponentTracer.isAgentOldMode());
	}

	/**
	 * The unlocked get serves the common cached case. The get is repeated under the map's lock so
	 * that a descriptor two threads race to parse is parsed and stored only once. An
	 * InvalidMethodDescriptorException is reported through Assertion.wilyFail and nothing is
	 * cached, so the result stays null unless that call throws.
	 */
	private IMethodSignature getClassFileMethodDescriptor(String probeMethodDescriptor)
	{
		IMethodSignature result = (IMethodSignature)fMethodDescriptorCache.get(probeMethodDescriptor);
		if (result == null)
		{
			synchronized (fMethodDescriptorCache)
			{
				result = (IMethodSignature)fMethodDescriptorCache.get(probeMethodDescriptor);
				if (result == null)
				{
					try 
					{
						result = NativeClassSchemaPolicy.getNativeClassSchemaPolicy().getMethodSignature(probeMethodDescriptor);
						fMethodDescriptorCache.put(probeMethodDescriptor, result);
					}
					catch (InvalidMethodDescriptorException imde)
					{
						Assertion.wilyFail("Tracing invalid descriptor: " + probeMethodDescriptor);
					}
				}
			}
		}
		return result;
	}

	/**
	 * May be called at any time, and later loads see the new value. Passing null turns
	 * sustainability traces off.
	 */
	public void setService(ISustainabilityService sustainabilityService)
	{
		fService = sustainabilityService;
	}
	
	/**
	 * Adapter that lets ProbeLookup, built in the constructor, call back into this instance's
	 * createProbeInformation.
	 */
	private final class ProbeInformationCreator
	implements IProbeInformationCreator
	{
		public ProbeInformation IProbeInformationCreator_createProbeInformation(String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName, Object tracedObject, String tracerEncoding)
		{
			return createProbeInformation(probeClassName, probeMethodName, probeMethodDescriptor, runtimeFullClassName, tracedObject, tracerEncoding);
		}
	}
	
	/**
	 * Answers every proxied call with null. It backs the no-op IMethodTracer proxy.
	 */
	private static final class NoOpInvocationHandler implements InvocationHandler {
		public Object invoke(Object proxy, Method method, Object[] args) {
			return null;
		}
	}
	
	/**
	 * Filled on first use by the lazy lookup expressions above.
	 */
	static Class iMethodTracerClass;
	static Class agentFactoryThreadClass;

	/**
	 * Resolves a class with Class.forName. A ClassNotFoundException is turned into an unchecked
	 * NoClassDefFoundError that keeps the original exception as its cause.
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
