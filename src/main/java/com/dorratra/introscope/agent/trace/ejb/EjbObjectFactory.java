/*
 * Wraps EJB container objects so their interface methods can be called reflectively, with one
 * factory per class loader of the wrapped objects, obtained through getEjbObjectFactory.
 * Interfaces are loaded by name through that loader, and each gets a MethodCache of resolved
 * Method objects. Every cache level has two tiers: a per-thread HashMap read without locking,
 * backed by a shared map that is read and filled under synchronization. Entries found in the
 * shared map are copied into the calling thread's map. Wrapper getters first check with
 * verifyInterface that the object implements the named interface.
 */
package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class wraps EJB objects and caches methods to access the EJB interfaces.
 */
public class EjbObjectFactory {
	/**
	 * Loader of the wrapped objects' class, used for every Class.forName here so the loaded
	 * interfaces are the ones those objects implement.
	 */
	private ClassLoader fClassLoader;
	
	/**
	 * Interface name to MethodCache, shared by all threads and accessed only while synchronized on
	 * itself.
	 */
	private Map				fInterfaceCache = new HashMap();
	private ThreadLocal		fInterfaceThreadLocal = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new HashMap();
		}
	};
	
	/**
	 * Identifies a method by name and parameter class array. The hash uses only the name, so
	 * overloads share a bucket and are told apart by the array comparison in equals.
	 */
	private class MethodKey
	{
		private final String fMethodName;
		private final Class[] fParameterClasses;
		
		public MethodKey(String methodName, Class[] parameterClasses)
		{
			fMethodName       = methodName;
			fParameterClasses = parameterClasses;
		}
		
		public boolean equals(Object obj)
		{
			MethodKey mk = (MethodKey)obj;
			return fMethodName == mk.fMethodName && Arrays.equals(fParameterClasses, mk.fParameterClasses);
		}
		
		public int hashCode()
		{
			return fMethodName.hashCode();
		}
	}
	
	/**
	 * MethodCache maintains a cache of methods for a class.  The methods may be found by method
	 * name and the parameter types.
	 */
	private class MethodCache {
		private final Class		fClazz;
		/**
		 * Shared MethodKey to Method map; every access synchronizes on it.
		 */
		private final Map		fMethods;
		private ThreadLocal		fThreadLocalCache = new ThreadLocal();

		public MethodCache(Class clazz) {
			fClazz = clazz;
			fMethods = new HashMap();
			
			fThreadLocalCache = new ThreadLocal()
			{
				protected Object initialValue()
				{
					return new HashMap();
				}
			};
		}

		/**
		 * Checks the thread's map first, then the shared map under its lock, and finally resolves
		 * through Class.getMethod, which finds public methods including inherited ones. A
		 * NoSuchMethodException propagates with nothing cached, so a later call retries the
		 * lookup.
		 */
		public Method getMethod(String name, Class[] parameterTypes) throws SecurityException, NoSuchMethodException {
			MethodKey methodKey = new MethodKey(name, parameterTypes);
			
			Map threadLocalCache = (Map) fThreadLocalCache.get();
			Method method = (Method) threadLocalCache.get(methodKey);
			if (method == null)
			{
				synchronized (fMethods)
				{
					method = (Method) fMethods.get(methodKey);
					if (method == null) {
						method = fClazz.getMethod(name, parameterTypes);
						fMethods.put(methodKey, method);
					}
				}
				// Copying the method into the thread's map lets later calls on this thread skip
				// the lock.
				threadLocalCache.put(methodKey, method);
			}
			return method;
		}
	}

	public EjbObjectFactory(ClassLoader classloader) {
		Assertion.wilyAssert(false);
		fClassLoader = classloader;
	}
	
    /**
     * Class loader to factory; a class from the bootstrap loader gives a null key, which HashMap
     * accepts.
     */
    private static Map sInterfaceCaches = new HashMap();
    private static ThreadLocal sThreadLocalInterfaceCaches = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new HashMap();
        }
    };
    /**
     * ejbObject must be non-null. Repeated calls from any thread with objects from the same loader
     * return the same factory.
     */
    public static EjbObjectFactory getEjbObjectFactory(Object ejbObject)
    {
        ClassLoader classLoader = ejbObject.getClass().getClassLoader();
        
        // First check the thread local repository.
        Map threadLocalCache = (Map)sThreadLocalInterfaceCaches.get();
        EjbObjectFactory cache = 
            (EjbObjectFactory)threadLocalCache.get(classLoader);
        
        if (cache == null)
        {
            // Now the global cache...
            synchronized (sInterfaceCaches)
            {
                cache = (EjbObjectFactory)sInterfaceCaches.get(classLoader);
                if (cache == null)
                {
                    cache = new EjbObjectFactory(classLoader);
                    sInterfaceCaches.put(classLoader, cache);
                }
            }
            threadLocalCache.put(classLoader, cache);
        }
        return cache;
    }

	/**
	 * Returns null rather than throwing when the object lacks the interface;
	 * ClassNotFoundException comes from the wrapper loading its interface through this factory.
	 */
	public EJBObjectWrapper getEJBObjectWrapper(Object ejbObject) throws ClassNotFoundException {
		if (!verifyInterface(ejbObject.getClass(), "javax.ejb.EJBObject")) { //$NON-NLS-1$
			return null;
		}

		return new EJBObjectWrapper(this, ejbObject);
	}

	public EJBHomeWrapper getEJBHomeWrapper(Object ejbHome) throws ClassNotFoundException {
		if (!verifyInterface(ejbHome.getClass(), "javax.ejb.EJBHome")) { //$NON-NLS-1$
			return null;
		}

		return new EJBHomeWrapper(this, ejbHome);
	}

	public EJBMetaDataWrapper getEJBMetaDataWrapper(Object ejbMetaData) throws ClassNotFoundException {
		if (!verifyInterface(ejbMetaData.getClass(), "javax.ejb.EJBMetaData")) { //$NON-NLS-1$
			return null;
		}

		return new EJBMetaDataWrapper(this, ejbMetaData);
	}

	public SessionContextWrapper getSessionContextWrapper(Object sessionContext) throws ClassNotFoundException {
		if (!verifyInterface(sessionContext.getClass(), SessionContextWrapper.kSessionContextInterfaceName)) {
			return null;
		}

		return new SessionContextWrapper(this, sessionContext);
	}

	public EntityContextWrapper getEntityContextWrapper(Object entityContext) throws ClassNotFoundException {
		if (!verifyInterface(entityContext.getClass(), EntityContextWrapper.kEntityContextInterfaceName)) {
			return null;
		}

		return new EntityContextWrapper(this, entityContext);
	}

	public MessageDrivenContextWrapper getMessageDrivenContextWrapper(Object messageDrivenContext) throws ClassNotFoundException {
		if (!verifyInterface(messageDrivenContext.getClass(), MessageDrivenContextWrapper.kMessageDrivenContextInterfaceName)) {
			return null;
		}

		return new MessageDrivenContextWrapper(this, messageDrivenContext);
	}

	/**
	 * Verify that a particular class implements an interface.
	 * @param clazz the class to check
	 * @param interfaceName the class name of the interface to be verified.
	 * @return Returns true if the class or one of its superclasses or superinterfaces implements the interface.
	 */
    public boolean verifyInterface(Class clazz, String interfaceName) {
        // Interfaces are matched by name only, so one loaded by any loader counts. The search
        // order is direct interfaces, then the whole superclass chain, then each superinterface
        // recursively. A null class ends each branch with false.
        if (clazz == null) {
            return false;
        }

        Class[] interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.length; i ++) {
            if (interfaces[i].getName().equals(interfaceName)) {
                return true;
            }
        }
        boolean result = verifyInterface(clazz.getSuperclass(), interfaceName);
		if (result) {
			return true;
		}
		for (int i=0; i<interfaces.length; i++) {
			if (verifyInterface(interfaces[i], interfaceName)) {
				return true;
			}
		}
        return false;
    }
	
	Class getInterface(String interfaceName)
		throws ClassNotFoundException {
		MethodCache 	methodCache = getInterfaceMethodCache(interfaceName);
		if (methodCache == null) {
			throw new ClassNotFoundException();
		}
		return methodCache.fClazz;
	}
	
	/**
	 * Loading initializes the interface class. On failure the error goes to AgentShim and is
	 * rethrown, and nothing is cached, so the next call tries again.
	 */
	private MethodCache getInterfaceMethodCache(String interfaceName)
		throws ClassNotFoundException {
		Map threadLocalCache = (Map) fInterfaceThreadLocal.get();
		MethodCache result = (MethodCache)threadLocalCache.get(interfaceName);
		if (result == null) {
			synchronized (fInterfaceCache) {
				result = (MethodCache)fInterfaceCache.get(interfaceName);
				if (result == null) {
					try {
						Class clazz = Class.forName(interfaceName, true, fClassLoader);
						result = new MethodCache(clazz);
					}
					catch (ClassNotFoundException ex) {
						AgentShim.handleError(fClassLoader + " can find " + interfaceName, ex); //$NON-NLS-1$
						throw ex;
					}
					
					fInterfaceCache.put(interfaceName, result);
				}
			}
			threadLocalCache.put(interfaceName, result);
		}
		return result;
	}
	
	/**
	 * Given the class name of an interface, find a method on the interface.
	 * @param interfaceClassName The class name of the interface.
	 * @param methodName The name of the method in the interface.
	 * @param parameterClasses Parameter classes for the interface method.
	 * @return Returns a method object.
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public Method getInterfaceMethod(String interfaceClassName, String methodName, Class[] parameterClasses)
		throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		// Example: SessionContextWrapper.getEJBHome arrives here with "javax.ejb.SessionContext",
		// "getEJBHome" and an empty class array. The first call loads the interface and resolves
		// the method, and later calls on that thread hit only thread-local maps.
		MethodCache methodCache = getInterfaceMethodCache(interfaceClassName);

		Method method = methodCache.getMethod(methodName, parameterClasses);
		
		return method;
	}
}
