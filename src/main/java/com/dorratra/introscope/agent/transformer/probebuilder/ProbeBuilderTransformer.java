/*
 * Reads the probe builder directives once, at construction, and uses them in two roles. As a class
 * file transformer, transform turns the class name into dotted form and checks it against the
 * directives and the registered class loader verifiers. It then hands the bytes to ProbeInjector
 * and records the name of each class that came back rewritten. As the dynamic instrumentation
 * transformer, it keeps the Instrumentation, redefinition delegate and services that the host
 * sets, and forwards redefinition requests to the delegate, answering false while none is set. The
 * nested filter and the tracer provider service read the same directives, so redefinition
 * decisions and tracer encodings agree with what transform injects.
 */
package com.dorratra.introscope.agent.transformer.probebuilder;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.introscope.agent.transformer.ClassFileTransformer;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ACodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.IClassLoaderVerifier;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.ICodeIntrospectionService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationFilter;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IRedefinitionCallback;
import com.dorratra.introscope.agent.transformer.dynamic.ITracerProviderService;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The agent's probe builder: a transformer plugin (type "transformer") that instruments the
 * methods that the probe builder directives name (see ProbeDirectives), and the dynamic
 * instrumentation transformer that the Java agent hands the Instrumentation and the class
 * redefinition delegate to.
 */
public final class ProbeBuilderTransformer implements ClassFileTransformer, IInstrumentationAcceptor, IDynamicInstrumentationTransformer
{
	private final IAgent fAgent;
	/**
	 * Read once in the constructor and never replaced; transform, the nested filter and the tracer
	 * provider service all look up this one set.
	 */
	private final ProbeDirectives fDirectives;
	/** names (dotted) of the classes instrumented so far */
	private final Set fInstrumentedClassNames = Collections.synchronizedSet(new HashSet());
	/**
	 * Filters added through addDynamicInstrumentationFilter; read and written only inside blocks
	 * synchronized on the list itself.
	 */
	private final List fFilters = new ArrayList();
	/**
	 * Every verifier here must accept a loader before transform instruments a class from it; like
	 * fFilters, it is touched only under its own lock.
	 */
	private final List fClassLoaderVerifiers = new ArrayList();
	/**
	 * A single instance, returned by getDynamicInstrumentationFilter and given to the code
	 * introspection service, so both consult filters added at any later time.
	 */
	private final IDynamicInstrumentationFilter fFilter = new DirectivesFilter();
	/**
	 * The volatile fields below are set by the host after construction and read without locks;
	 * readers copy them into a local first, so the null check and the use see the same value.
	 */
	private volatile Instrumentation fInstrumentation;
	private volatile IClassRedefinitionDelegate fClassRedefinitionDelegate;
	private volatile IDynamicDirectivesService fDynamicDirectivesService;
	private volatile IDynamicInstrumentationService fDynamicInstrumentationService;
	/**
	 * Created lazily, under the instance lock of getCodeIntrospectionService.
	 */
	private ICodeIntrospectionService fCodeIntrospectionService;
	private ClassLoader fAgentClassLoader;
	/**
	 * Cleared by deactivate and set again by initializeDynamicInstrumentation; while false,
	 * transform returns null for every class.
	 */
	private volatile boolean fActive = true;

	public ProbeBuilderTransformer(IAgent agent)
	{
		fAgent = agent;
		// Tracer factory classes named in the files are resolved through the loader of
		// ITracerFactory, so a directive is kept only if that loader can see its factory class.
		fDirectives = ProbeDirectives.read(findDirectivesFiles(), ITracerFactory.class.getClassLoader(), agent.IAgent_getModuleFeedback());
		agent.IAgent_getModuleFeedback().info("Probe builder directives name " + fDirectives.getClassNames().length + " classes");
	}

	/**
	 * The files that the profile names; relative names are taken from the profile's directory.
	 */
	private File[] findDirectivesFiles()
	{
		// The value is a comma-separated list of files; without the key the result is empty,
		// ProbeDirectives.read reads nothing, and no class is instrumented.
		String names = fAgent.IAgent_getIndexedProperties().getProperty(ProbeDirectives.kDirectivesFilesKey);
		if (names == null)
		{
			fAgent.IAgent_getModuleFeedback().info("No probe builder directives: the profile has no " + ProbeDirectives.kDirectivesFilesKey);
			return new File[0];
		}
		IResource profile = fAgent.IAgent_getConfigurationResource();
		// A base directory is known only when the profile is a file; otherwise relative names stay
		// relative and java.io.File resolves them against the working directory. Example: with
		// profile /opt/agent/agent.profile, the entry " custom.pbd " becomes
		// /opt/agent/custom.pbd, while an absolute entry is kept as given.
		File profileDirectory = profile != null && profile.IResource_isFileResource() ? new File(profile.IResource_getLocation()).getParentFile() : null;
		List files = new ArrayList();
		for (StringTokenizer tokenizer = new StringTokenizer(names, ","); tokenizer.hasMoreTokens();)
		{
			// Tokens are trimmed, so spaces after commas are allowed; StringTokenizer yields
			// nothing for consecutive commas.
			File file = new File(tokenizer.nextToken().trim());
			files.add(file.isAbsolute() || profileDirectory == null ? file : new File(profileDirectory, file.getPath()));
		}
		return (File[]) files.toArray(new File[files.size()]);
	}

	// ClassFileTransformer

	public byte[] transform(boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer)
	{
		// Returning null leaves the class bytes unchanged.
		if (!fActive || className == null)
		{
			return null;
		}
		// Class names arrive in slash form while the directives key classes by dotted name, e.g.
		// a/b/Foo becomes a.b.Foo.
		String name = className.replace('/', '.');
		// The directives check comes first, so the verifiers run only for classes that a directive
		// names.
		if (!fDirectives.namesClass(name) || !isVerified(loader))
		{
			return null;
		}
		byte[] result = null;
		try
		{
			// ProbeInjector returns null for interfaces and for classes where no directive applies
			// to a method it can probe, so a named class may still pass through unchanged.
			result = ProbeInjector.inject(classfileBuffer, loader, fDirectives);
		}
		catch (RuntimeException e)
		{
			// A RuntimeException while rewriting is reported briefly as a warning and in full at
			// debug level; result stays null, so the class loads unchanged.
			fAgent.IAgent_getModuleFeedback().warn("Unable to instrument class " + name + ": " + e);
			fAgent.IAgent_getModuleFeedback().debug("Unable to instrument class " + name, e);
		}
		if (result != null)
		{
			// Recorded only when bytes were rewritten. getInstrumentedClasses matches loaded
			// classes by name alone, so two same-named classes from different loaders are both
			// listed once either is instrumented.
			fInstrumentedClassNames.add(name);
			fAgent.IAgent_getModuleFeedback().verbose("Instrumented class " + name);
		}
		return result;
	}

	/**
	 * With no verifier registered, every loader passes; a null loader is handed to each verifier
	 * as is.
	 */
	private boolean isVerified(ClassLoader loader)
	{
		synchronized (fClassLoaderVerifiers)
		{
			for (int i = 0; i < fClassLoaderVerifiers.size(); i++)
			{
				if (!((IClassLoaderVerifier) fClassLoaderVerifiers.get(i)).verify(loader))
				{
					return false;
				}
			}
		}
		return true;
	}

	// IInstrumentationAcceptor

	/**
	 * Accepts a java.lang.instrument.Instrumentation; the hosts without one (class pre-processor
	 * hooks) hand in null.
	 */
	public void setInstrumentation(Object instrumentation, OnInstrumentationAcceptedCallback callback)
	{
		// Anything other than an Instrumentation, null included, is ignored and the callback is
		// not called; acceptance is signalled only through the callback.
		if (instrumentation instanceof Instrumentation)
		{
			fInstrumentation = (Instrumentation) instrumentation;
			if (callback != null)
			{
				callback.onInstrumentationAccepted(this);
			}
		}
	}

	public void setAgentClassLoader(ClassLoader loader)
	{
		fAgentClassLoader = loader;
	}

	public IAgent getAgent()
	{
		return fAgent;
	}

	// IDynamicInstrumentationTransformer

	public void setClassRedefinitionDelegate(IClassRedefinitionDelegate delegate)
	{
		fClassRedefinitionDelegate = delegate;
	}

	public IClassRedefinitionDelegate getClassRedefinitionDelegate()
	{
		return fClassRedefinitionDelegate;
	}

	public void setDynamicDirectivesService(IDynamicDirectivesService service)
	{
		fDynamicDirectivesService = service;
	}

	public IDynamicDirectivesService getDynamicDirectivesService()
	{
		return fDynamicDirectivesService;
	}

	public IDynamicInstrumentationService getDynamicInstrumentationService()
	{
		return fDynamicInstrumentationService;
	}

	public void setDynamicInstrumentationService(IDynamicInstrumentationService service)
	{
		fDynamicInstrumentationService = service;
	}

	public IDynamicInstrumentationFilter getDynamicInstrumentationFilter()
	{
		return fFilter;
	}

	public void addDynamicInstrumentationFilter(IDynamicInstrumentationFilter filter)
	{
		synchronized (fFilters)
		{
			fFilters.add(filter);
		}
	}

	public boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback)
	{
		// Each redefine method copies the volatile delegate once and returns false when none has
		// been set.
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		return delegate != null && delegate.IClassRedefinitionDelegate_redefineTree(className, callback);
	}

	public boolean redefineClass(IClassName className, IClassRedefinitionCallback callback)
	{
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		return delegate != null && delegate.IClassRedefinitionDelegate_redefine(className, callback);
	}

	public boolean redefineAll()
	{
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		return delegate != null && delegate.IClassRedefinitionDelegate_redefineAll();
	}

	/**
	 * The directives have no groups: every class that they name is redefined, asynchronously.
	 */
	public boolean redefineGroup(IRedefinitionCallback callback, String groupName, IClassRedefinitionCallback classCallback)
	{
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		// groupName is not used; the delegate's traced class repository supplies the classes.
		return delegate != null && delegate.IClassRedefinitionDelegate_redefineAllAsynchronously(callback, delegate.getRedefinableTracedClassRepository(), classCallback);
	}

	public boolean redefineAll(IClassRedefinitionCallback callback)
	{
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		return delegate != null && delegate.IClassRedefinitionDelegate_redefineAll(callback);
	}

	public boolean IClassRedefinitionDelegate_redefineAsynchronously(int batchSize, int batchBetweenIntervals)
	{
		return IClassRedefinitionDelegate_redefineAsynchronously(batchSize, batchBetweenIntervals, null);
	}

	/**
	 * Redefines the classes that the directives name on a background thread, in batches of
	 * batchSize classes batchBetweenIntervals milliseconds apart; a batch size of 0 or less
	 * redefines them in one go.
	 */
	public boolean IClassRedefinitionDelegate_redefineAsynchronously(int batchSize, int batchBetweenIntervals, IClassRedefinitionCallback callback)
	{
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		if (delegate == null)
		{
			return false;
		}
		// Example: batchSize 0 with a callback calls the two-argument form with a null
		// IRedefinitionCallback; batchSize 50 with interval 1000 passes 1000 first, then 50.
		if (batchSize <= 0)
		{
			// The cast picks the overload that takes an IRedefinitionCallback.
			return callback == null ? delegate.IClassRedefinitionDelegate_redefineAllAsynchronously((IRedefinitionCallback) null)
				: delegate.IClassRedefinitionDelegate_redefineAllAsynchronously(null, callback);
		}
		// The delegate takes the interval before the batch size, the reverse of this method's
		// parameter order.
		return callback == null ? delegate.IClassRedefinitionDelegate_redefineAllAsynchronously(batchBetweenIntervals, batchSize)
			: delegate.IClassRedefinitionDelegate_redefineAllAsynchronously(batchBetweenIntervals, batchSize, callback);
	}

	/**
	 * Empty without an Instrumentation, even if classes were rewritten; otherwise every loaded
	 * class is scanned, so the cost grows with the number of loaded classes, not with the number
	 * instrumented.
	 */
	public Class[] getInstrumentedClasses()
	{
		List result = new ArrayList();
		Instrumentation instrumentation = fInstrumentation;
		if (instrumentation != null)
		{
			Class[] loaded = instrumentation.getAllLoadedClasses();
			for (int i = 0; i < loaded.length; i++)
			{
				if (fInstrumentedClassNames.contains(loaded[i].getName()))
				{
					result.add(loaded[i]);
				}
			}
		}
		return (Class[]) result.toArray(new Class[result.size()]);
	}

	/**
	 * Before a delegate is set, falls back to a repository that lists every loaded class.
	 */
	public IClassRedefinitionDelegate.IRedefinedClassRepository getClasses()
	{
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		if (delegate != null)
		{
			return delegate.getRedefinableClassRepository();
		}
		return new IClassRedefinitionDelegate.IRedefinedClassRepository()
		{
			public Class[] getAllClassInVM()
			{
				// The field is read at each call, so an Instrumentation set later is picked up;
				// without one, the list is empty.
				Instrumentation instrumentation = fInstrumentation;
				return instrumentation != null ? instrumentation.getAllLoadedClasses() : new Class[0];
			}
		};
	}

	/**
	 * Stops further rewriting in transform; nothing here restores classes already rewritten, and
	 * the delegate is told to deactivate as well.
	 */
	public void deactivate()
	{
		fActive = false;
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		if (delegate != null)
		{
			delegate.IClassRedefinitionDelegate_deactivate();
		}
	}

	public boolean initializeDynamicInstrumentation()
	{
		// transform is re-enabled before readiness is checked, so this happens even when the
		// method returns false.
		fActive = true;
		return fInstrumentation != null && fClassRedefinitionDelegate != null && fClassRedefinitionDelegate.isClassRedefinitionEnabled();
	}

	/**
	 * The directives files hold no dynamic directives.
	 */
	public boolean checkDynamicInstrumentationDirective(int id, DynamicInstrumentationResult result)
	{
		return false;
	}

	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String name, boolean commentsOnly)
	{
		// Does nothing until a directives service is set; the current dynamic instrumentation
		// service is passed along even if null.
		IDynamicDirectivesService service = fDynamicDirectivesService;
		if (service != null)
		{
			service.getDynamicInstrumentationPBD(listener, name, commentsOnly, fDynamicInstrumentationService, null, fAgent.IAgent_getModuleFeedback());
		}
	}

	public ITracerProviderService getTracerProviderService()
	{
		return new ITracerProviderService()
		{
			public TracerEncoding getTracerEncoding(IModeledMethod method)
			{
				// The class name is taken in reflection-friendly form so it matches the dotted
				// directive keys; ProbeDirectives joins the encodings of every directive that
				// applies to the method.
				String encoding = fDirectives.getTracerEncoding(method.getModeledClass().getClassName().getReflectionFriendlyQualifiedNameString(), method.getMethodName().getNameString());
				// A method that no directive covers gets null, not an empty encoding.
				return encoding == null ? null : new TracerEncoding(encoding);
			}
		};
	}

	public synchronized ICodeIntrospectionService getCodeIntrospectionService()
	{
		// The method is synchronized, so concurrent first calls create only one service.
		if (fCodeIntrospectionService == null)
		{
			fCodeIntrospectionService = new ACodeIntrospectionService(this, fFilter, fAgent, fAgent.IAgent_getModuleFeedback());
		}
		return fCodeIntrospectionService;
	}

	public int getDynamicInstrumentationStatusCode(boolean forceCheck)
	{
		IDynamicInstrumentationService service = fDynamicInstrumentationService;
		// 0 when no dynamic instrumentation service has been set.
		return service != null ? service.getDynamicInstrumentationStatusCode(forceCheck) : 0;
	}

	/**
	 * Redefines the classes that the directives name and that were loaded before the JVM
	 * transformer was registered, so that they are instrumented too.
	 */
	public void executeBootstrapTransform()
	{
		IClassRedefinitionDelegate delegate = fClassRedefinitionDelegate;
		if (delegate != null)
		{
			// Uses the same traced class repository as redefineGroup, but through redefineAll
			// rather than the asynchronous call.
			delegate.IClassRedefinitionDelegate_redefineAll(delegate.getRedefinableTracedClassRepository());
		}
	}

	public void addClassloaderVerifier(IClassLoaderVerifier verifier)
	{
		// A verifier affects only classes transformed after it is added.
		synchronized (fClassLoaderVerifiers)
		{
			fClassLoaderVerifiers.add(verifier);
		}
	}

	/**
	 * A class can be redefined if the JVM allows it and every added filter agrees; it has tracers
	 * (and so is likely to change) if the directives name it.
	 */
	private final class DirectivesFilter implements IDynamicInstrumentationFilter
	{
		public boolean canRedefine(Class clazz)
		{
			Instrumentation instrumentation = fInstrumentation;
			// isModifiableClass is consulted only when an Instrumentation is set; without one, the
			// added filters alone decide.
			if (clazz.isArray() || clazz.isPrimitive() || (instrumentation != null && !instrumentation.isModifiableClass(clazz)))
			{
				return false;
			}
			synchronized (fFilters)
			{
				for (int i = 0; i < fFilters.size(); i++)
				{
					if (!((IDynamicInstrumentationFilter) fFilters.get(i)).canRedefine(clazz))
					{
						return false;
					}
				}
			}
			return true;
		}

		public boolean canRedefine(IModeledClass cls, IModeledMethod method)
		{
			// This method-level check has no JVM test and asks only the added filters; with none
			// added, every method passes.
			synchronized (fFilters)
			{
				for (int i = 0; i < fFilters.size(); i++)
				{
					if (!((IDynamicInstrumentationFilter) fFilters.get(i)).canRedefine(cls, method))
					{
						return false;
					}
				}
			}
			return true;
		}

		public boolean isLikelyToChangeIfRedefined(Class clazz)
		{
			return hasTracers(clazz);
		}

		public boolean hasTracers(Class clazz)
		{
			// Class.getName uses $ for nested classes, so a directive must name a nested class as
			// Outer$Inner to match.
			return fDirectives.namesClass(clazz.getName());
		}

		public boolean hasTracers(IModeledClass cls, IModeledMethod method)
		{
			return fDirectives.getTracerEncoding(cls.getClassName().getReflectionFriendlyQualifiedNameString(), method.getMethodName().getNameString()) != null;
		}
	}
}
