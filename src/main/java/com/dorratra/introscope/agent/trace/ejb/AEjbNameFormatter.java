package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ejb.hc2.EjbDeferredContextTracer;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.ConcurrentWeakIdentityThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AEjbNameFormatter implements INameFormatter {
	protected final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	

	public static final String kEjbDeferredInterface = "com.dorratra.EjbDeferredContextTracer.DEFERRED";

	private static final Module kModule = new Module("AEjbNameFormatter");

	private static final char[] kClassNamePlaceHolder = "{bean}".toCharArray();
	private static final char[] kInterfaceNamePlaceHolder = "{interface}".toCharArray();
	private static final char[] kMethodNamePlaceHolder = "{method}".toCharArray();
	
	/**
	 * Shared by all formatters; filled lazily by the first constructor and null until then, which
	 * every getter and setter allows for.
	 */
	private static AtomicReference<ConcurrentWeakIdentityThreadLocalHashMap<Object,String>> sEjbBeanClassToInterfaceMap = new AtomicReference<ConcurrentWeakIdentityThreadLocalHashMap<Object,String>>(
			null);

	private static AtomicReference<ConcurrentWeakIdentityThreadLocalHashMap<Object,Object>> sEjbBeanClassToContextMap = new AtomicReference<ConcurrentWeakIdentityThreadLocalHashMap<Object,Object>>(
			null);	

	protected static String kEJBObjectClass = "javax.ejb.EJBObject";
	protected static String kEJBPacakgePrefix = "javax.ejb.";
	protected static String kSerializableInterface = "java.io.Serializable";
	protected static String kExternalizableInterface = "java.io.Externalizable";
	

	
	
	private static String kUnknownClassName = "UnknownClass";
	
	private static String kUnknownInterfaceName = "UnknownInterface";
	
	private static String kUnknownMethodName = "UnknownMethod";

	private static ThreadLocal NameFormatterBuilder = new  ThreadLocal(){
		protected Object initialValue() { return new WilyStringBuilder(); }
	};


	public AEjbNameFormatter(IAgent agent) {
		this.fFeedback = agent.IAgent_getModuleFeedback();
		this.fLocalizer = agent.IAgent_getStringLocalizer();
		// The check and the set are not atomic, so two constructors racing may each create a map;
		// the last set wins.
		if (sEjbBeanClassToInterfaceMap.get() == null) {
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
			ConcurrentWeakIdentityThreadLocalHashMap<Object,String> map = mapFactory.getConcurrentWeakIdentityHashMap("EjbBeanClassToInterfaceMap");
			sEjbBeanClassToInterfaceMap.set(map);
		}

		if (sEjbBeanClassToContextMap.get() == null) {
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
			ConcurrentWeakIdentityThreadLocalHashMap<Object,Object> map = mapFactory.getConcurrentWeakIdentityHashMap("EjbBeanClassToContextMap");
			sEjbBeanClassToContextMap.set(map);
		}
		
	}

	/**
	 * Standard invocation from INameFormatter interface. Delegates to format method.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		return format(name, data.getInvocationObject(), data.getProbeInformation().getProbeIdentification());
	}
	
	/**
	 * Replaces instances of the tokens {bean}, {interface}, or {method} in the defined format with the
	 * corresponding class name, interface name, and method name values. The value for the class and method
	 * name are returned from the probe information. The interface is resolved by the given
	 * bean instance and the classloader used to load the bean.
	 * 
	 * For mapping from a bean instance to an interface name, an internal map is used. Tokens
	 * are indexed and compared on every call.
	 * @param name
	 * @param beanInstance
	 * @param pInfo
	 * @return the formatted name
	 */
	protected String format(String name, Object beanInstance, ProbeIdentification pInfo ) {
		// Stays as the input when name is null or formatting throws, so a failure returns the
		// unformatted name.
		String result = name;
		
		try {
			if (name != null) {
				// Find the indexes for each token
				WilyStringBuilder bldr = (WilyStringBuilder)NameFormatterBuilder.get();
				bldr.setString(name);
				
				// Only the first occurrence of each token is found and replaced.
				int methodNameIndex = bldr.indexOf(kMethodNamePlaceHolder);
				int interfaceNameIndex = bldr.indexOf(kInterfaceNamePlaceHolder);
				int classNameIndex = bldr.indexOf(kClassNamePlaceHolder);
				
				// Only retrieve the ones needed
				String methodName = null;
				String interfaceName = null;
				String className = null;
				if (methodNameIndex >= 0) {
					methodName = pInfo.getProbeMethodName();
				}
				if ((classNameIndex >= 0) || (interfaceNameIndex >= 0)) {
					className = pInfo.getProbeClassName();
				}

				// If the interface is needed, find it
				Class clazz = null;
				ClassLoader classLoader = null;
				// The interface lookup also runs when the bean token is wanted but the probe gives
				// no class name, since that path can derive one.
				if ((interfaceNameIndex >= 0) || ((className == null) && (classNameIndex >= 0))) {
					
					interfaceName = getInterfaceFromCache(beanInstance);
					// Identity compare: the marker is the constant string itself, stored as a
					// cache value, not text that merely matches.
					if (interfaceName == kEjbDeferredInterface) {
						interfaceName = EjbDeferredContextTracer.findInterfaceName(getContextFromCache(beanInstance),getFeedback());
					}
										
					// If nothing found in cache, look for it
					if (interfaceName == null) {
						
						if (beanInstance != null) {
							// The bean's own loader is used so its classes and annotations
							// resolve; with no instance the formatter's loader is the fallback.
							classLoader = beanInstance.getClass().getClassLoader();
						} else {
							classLoader = this.getClass().getClassLoader();
						}

						// Load the class by name if known, otherwise use the bean instance's class
						if (className!=null) {
							try {
								// false: the class is loaded without running its static
								// initialisers.
								clazz = Class.forName(className,false, classLoader);
							} catch (ClassNotFoundException cnf) {
								clazz = null;
							}
						}
						if ((beanInstance != null) && (clazz==null)) {
							clazz = beanInstance.getClass();
						}
						
						if (clazz != null) {
							if (className == null) {
								className = NameUtilities.parseSimpleClassName(clazz.getName());
							}

							interfaceName = findInterfaceName(beanInstance,clazz,classLoader);
							if (interfaceName != null) {
								setInterfaceToCache(beanInstance,interfaceName);
							}
						}
					} else {
						if (className == null) {
							// A cache hit means beanInstance was non-null, since the cache returns
							// null for a null key.
							className = NameUtilities.parseSimpleClassName(beanInstance.getClass().getName());
						}
					}

				}
				
				// Set default values for unknown ones
				if ((methodNameIndex >= 0) && (methodName == null)) {
					methodName = kUnknownMethodName;
				}
				if ((classNameIndex >= 0) && (className == null)) {
					className = kUnknownClassName;
				}
				else
				{
					// Reached also when the bean token is absent; className may then be null,
					// which this call must tolerate.
					className = NameUtilities.parseSimpleClassName(className);
				}
				if ((interfaceNameIndex >= 0) && (interfaceName == null)) {
					interfaceName = kUnknownInterfaceName;
					
					if ((fFeedback.isDebugEnabled(kModule)) && (beanInstance != null) && (clazz != null)) {
						fFeedback.debug(kModule, this.getClass().getName() + ": Unable to find interface for " + className + "(" + clazz.getName() + ")");
						Class[] interfaces = clazz.getInterfaces();
						if (interfaces != null) {
							int numInterfaces = interfaces.length;
							if (numInterfaces > 0) {
								for (Class c : interfaces) {
									fFeedback.debug(kModule, "Implements: " + c.getName());
								}
							}
						}
						java.lang.annotation.Annotation[] annotations = clazz.getAnnotations();
						if (annotations != null) {
							int numAnnotations = annotations.length;
							if (numAnnotations > 0) {
								for (java.lang.annotation.Annotation a : annotations) {
									fFeedback.debug(kModule, "Annotated as: " + a.getClass().getName());
								}
							}
						}
						Class superClass = clazz.getSuperclass();
						if (superClass != null) {
							fFeedback.debug(kModule, "Extends: " + superClass.getName());
						}
						
					}
					// The placeholder is cached so later calls for the same bean skip the lookup;
					// a null bean only raises an assertion there.
					setInterfaceToCache(beanInstance,interfaceName);
				}
				
				
				// Insert the variables if there are tokens
				if (classNameIndex >= 0) {
					// Replacements run from the bean token to the method token, each shifting
					// later text; the indexes were taken before any replacement, so a longer or
					// shorter replacement moves tokens that come after it. For example, with
					// "{bean}.{method}", replacing {bean} with "Foo" shifts {method} three
					// characters left, so the later indexes are moved by the same amount.
					bldr = bldr.replace(classNameIndex, classNameIndex+kClassNamePlaceHolder.length, className);
					int shift = className.length() - kClassNamePlaceHolder.length;
					if (interfaceNameIndex > classNameIndex) {
						interfaceNameIndex += shift;
					}
					if (methodNameIndex > classNameIndex) {
						methodNameIndex += shift;
					}
				}
				
				if (interfaceNameIndex >= 0) {
					bldr = bldr.replace(interfaceNameIndex, interfaceNameIndex+kInterfaceNamePlaceHolder.length, interfaceName);
					if (methodNameIndex > interfaceNameIndex) {
						methodNameIndex += interfaceName.length() - kInterfaceNamePlaceHolder.length;
					}
				}
				
				if (methodNameIndex >= 0) {
					bldr = bldr.replace(methodNameIndex, methodNameIndex+kMethodNamePlaceHolder.length, methodName);
				}
			
				result = bldr.toString();
				
			} // (name != null) --> default result is actually null
		} catch (ThreadDeath td) {
			throw td;
		} catch( Throwable t ) {
			try {
				fFeedback.error(kModule,"An error occurred formatting EJB name:" + t.getMessage());
				fFeedback.verbose(kModule,"An error occurred formatting EJB name.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t2) {
				
			}
		}
		return result;
	}
	
	
	/**
	 * If the formatter needs to resolve the interface name for a given bean, this method is called.
	 * @param beanInstance
	 * @param clazz - if an instance is not available, a class is given
	 * @param classLoader - if an instance is not available, a classloader to load the class is given
	 * 
	 * @return Returns the name of the interface (simple name, not fully qualified).
	 */
	protected abstract String findInterfaceName(Object beanInstance, Class clazz, ClassLoader classLoader);

	/**
	 * @return Returns the feedback.
	 */
	protected IModuleFeedbackChannel getFeedback() { return fFeedback; }

	/**
	 * @return the localizer
	 */
	public IStringLocalizer getFLocalizer() {
		return fLocalizer;
	}
	
	/**
	 * Looks up by the invocation object of the data.
	 */
	public static String getInterfaceFromCache( InvocationData data )
	{
		return getInterfaceFromCache( data.getInvocationObject() );
	}
	
	public static String getInterfaceFromCache( Object beanObject )
	{
		String result = null;
		if( beanObject != null )
		{
					try {
						ConcurrentWeakIdentityThreadLocalHashMap<Object,String> map = sEjbBeanClassToInterfaceMap.get();
						if (map != null) {
							// Keys are held weakly by identity; a failure to hash is logged at
							// debug and treated as a miss.
							result = map.getWeak(beanObject);
						}
					} catch (Throwable t) {
						try {
							if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
								AgentShim.getAgent().IAgent_getModuleFeedback().debug("Using string based cache to look up object because it fails to hash: " + t.toString());
							}
						} catch (AgentNotAvailableException anae) {
							// Agent not available, nothing to do
						}
					}
					
		}
		return result;
	}
	
	public static void setInterfaceToCache( InvocationData data, String interfaceName )
	{
		setInterfaceToCache( data.getInvocationObject(), interfaceName );
	}

	public static void setInterfaceToCache( Object beanObject, String interfaceName )
	{
		if (beanObject == null) {
			// A null bean cannot be a key; nothing is stored.
			Assertion.wilyAssert("Object does not have class name.");
			return;
		}

				try {
					ConcurrentWeakIdentityThreadLocalHashMap<Object,String> map = sEjbBeanClassToInterfaceMap.get();
					if (map != null) {
						map.putWeak(beanObject,interfaceName);
					}
				} catch (Throwable t) {
					try {
						if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
							AgentShim.getAgent().IAgent_getModuleFeedback().debug("Using string based cache for object because it fails to hash: " + t.toString());
						}
					} catch (AgentNotAvailableException anae) {
						// Agent not available, nothing to do
					}
				}
	}


	public static Object getContextFromCache( Object beanObject )
	{
		Object obj = null;
		if( beanObject != null )
		{
					try {
						ConcurrentWeakIdentityThreadLocalHashMap<Object,Object> map = sEjbBeanClassToContextMap.get();
						if (map != null) {
							obj = map.getWeak(beanObject);
							if (obj != null) {
								// Context values are wrapped in a WeakReference by
								// setContextToCache, so a collected context reads as null.
								WeakReference result = (WeakReference)obj;
								obj = result.get();
							}
						}
					} catch (Throwable t) {
						try {
							if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
								AgentShim.getAgent().IAgent_getModuleFeedback().debug("Using string based cache to look up object because it fails to hash: " + t.toString());
							}
						} catch (AgentNotAvailableException anae) {
							// Agent not available, nothing to do
						}
					}
					
		}
		return obj;
	}

	public static void setContextToCache( Object beanObject, Object context )
	{
		if (beanObject == null) {
			Assertion.wilyAssert("Object does not have class name.");
			return;
		}

				try {
					ConcurrentWeakIdentityThreadLocalHashMap<Object,Object> map = sEjbBeanClassToContextMap.get();
					if (map != null) {
						// Wrapped weakly so the cache never keeps the context alive.
						map.putWeak(beanObject,new WeakReference(context));
					}
				} catch (Throwable t) {
					try {
						if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
							AgentShim.getAgent().IAgent_getModuleFeedback().debug("Using string based cache for object because it fails to hash: " + t.toString());
						}
					} catch (AgentNotAvailableException anae) {
						// Agent not available, nothing to do
					}
				}
	}




	
}
