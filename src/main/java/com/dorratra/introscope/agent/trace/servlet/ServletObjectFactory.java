/*
 * Builds wrappers for servlet, servlet config and request objects, and resolves the interfaces and
 * reflective methods they need through the class loader that loaded the wrapped object.
 * getServletObjectFactory gives one shared factory per class loader. Each factory maps interface
 * names to a MethodCache, which maps name-and-parameter-type keys to Method objects. At every
 * level a per-thread map is checked first, then a shared map under its lock. The class or method
 * is loaded only on a miss, and the result is copied into the thread's map so later lookups skip
 * the lock.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for ServletWrappers, ServletConfigWrappers, and RequestWrappers.
 * The factory can be used to cache information about the underlying objects
 * being wrapped so that lookups are carried out efficiently. 
 */
public class ServletObjectFactory {

	/**
	 * Shared cache of interface names to their method caches.
	 */
	private Map fInterfaceCache = new HashMap();
	/**
	 * Per-thread copy of fInterfaceCache entries, read without locking; it is filled only from the
	 * shared map, so all threads end up holding the same MethodCache for a given name.
	 */
	private ThreadLocal fInterfaceThreadLocal = new ThreadLocal() {
		protected Object initialValue() {
			return new HashMap();
		}
	};

	private ClassLoader fClassLoader;

	/**
	 * Class loader to factory, guarded by synchronizing on this map itself.
	 */
	private static Map sInterfaceCaches = new HashMap();

	private static ThreadLocal sThreadLocalInterfaceCaches = new ThreadLocal() {
		protected Object initialValue() {
			return new HashMap();
		}
	};

	public ServletObjectFactory(ClassLoader classloader) {
		Assertion.wilyAssert(classloader != null);
		fClassLoader = classloader;
	}

	/**
	 * Facilitates creation of shared factories for each class loader
	 * 
	 * @param request object whose class loader selects the factory
	 */
	public static ServletObjectFactory getServletObjectFactory(Object request) {
		// A null request throws NullPointerException here; otherwise the loader of the request's
		// own class is the key, so objects from different class loaders get separate factories.
		ClassLoader classLoader = request.getClass().getClassLoader();
		Map threadLocalCache = (Map) sThreadLocalInterfaceCaches.get();
		ServletObjectFactory cache = (ServletObjectFactory) threadLocalCache.get(classLoader);
		if (cache == null) {
			// Re-reading under the lock means only one factory is created per loader, even when
			// two threads miss their thread-local maps at the same time.
			synchronized(sInterfaceCaches) {
				cache = (ServletObjectFactory) sInterfaceCaches.get(classLoader);
				if (cache == null) {
					cache = new ServletObjectFactory(classLoader);
					sInterfaceCaches.put(classLoader, cache);
				}
			}
			threadLocalCache.put(classLoader, cache);
		}
		return cache;
	}

	public ServletWrapper getServletWrapper(Object servlet) throws ClassNotFoundException {
		return new ServletWrapper(this, servlet);
	}

	public ServletConfigWrapper getServletConfigWrapper(Object servletConfig) throws ClassNotFoundException {
		return new ServletConfigWrapper(this, servletConfig);
	}

	public RequestWrapper getRequestWrapper(Object request) throws ClassNotFoundException {
			return new RequestWrapper(this, request);
	}

	Class getInterface(String interfaceName) throws ClassNotFoundException {
		MethodCache cache = getInterfaceMethodCache(interfaceName);
		if (cache == null) {
			throw new ClassNotFoundException();
		}
		return cache.fClazz;
	}

	private MethodCache getInterfaceMethodCache(String interfaceName) throws ClassNotFoundException {
		// Thread-local lookup first, falling back to the shared cache under lock
		Map threadLocalCache = (Map) fInterfaceThreadLocal.get();
		MethodCache result = (MethodCache) threadLocalCache.get(interfaceName);
		if (result == null) {
			synchronized (fInterfaceCache) {
				result = (MethodCache) fInterfaceCache.get(interfaceName);
				if (result == null) {
					try {
						// Passing true runs the interface's static initialization; on failure the
						// loader and name are logged and the exception is rethrown with nothing
						// cached, so a later call tries the load again.
						Class clazz = Class.forName(interfaceName, true, fClassLoader);
						result = new MethodCache(clazz);
					} catch (ClassNotFoundException ex) {
						AgentShim.handleDebug(fClassLoader + " cannot find " + interfaceName, ex);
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
	 * Returns the initialized reflection.Method according to the params.
	 * 
	 * @param interfaceClassName
	 * @param methodName
	 * @param parameterClasses
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public Method getInterfaceMethod(String interfaceClassName, String methodName,
		Class[] parameterClasses) throws ClassNotFoundException, SecurityException,
		NoSuchMethodException {
		// ClassNotFoundException comes from loading the interface; NoSuchMethodException comes
		// when no public method has exactly these parameter types.
		MethodCache methodCache = getInterfaceMethodCache(interfaceClassName);
		Method method = methodCache.getMethod(methodName, parameterClasses);
		return method;
	}

	/*
	 * Cache of Method objects
	 */
	private class MethodCache {
		private final Class fClazz;
		private final Map fMethods;
		private ThreadLocal fThreadLocalCache = new ThreadLocal();

		public MethodCache(Class clazz) {
			fClazz = clazz;
			fMethods = new HashMap();
			// Each thread gets its own empty map on its first get, so getMethod never reads null
			// from this ThreadLocal.
			fThreadLocalCache = new ThreadLocal() {
				protected Object initialValue() {
					return new HashMap();
				}
			};
		}

		public Method getMethod(String methodName, Class[] parameterClasses) throws SecurityException, NoSuchMethodException {
			// A fresh key is built per call; since matching compares array contents, callers may
			// pass a new parameter array each time.
			MethodKey key = new MethodKey(methodName, parameterClasses);
			Map threadLocalCache = (Map) fThreadLocalCache.get();
			Method method = (Method) threadLocalCache.get(key);
			if (method == null) {
				synchronized (fMethods) {
					method = (Method) fMethods.get(key);
					if (method == null) {
						method = fClazz.getMethod(methodName, parameterClasses);
						fMethods.put(key, method);
					}
				}
				threadLocalCache.put(key, method);
			}
			return method;
		}
	}

	private class MethodKey {
		private final String fMethodName;
		private final Class[] fParameterClasses;

		public MethodKey(String name, Class[] classes) {
			fMethodName = name;
			fParameterClasses = classes;
		}

		public boolean equals(Object obj) {
			MethodKey other = (MethodKey) obj;
			// Keys match on the method name plus Arrays.equals, so arrays holding the same classes
			// in the same order are equal even when they are different array objects.
			return (fMethodName.equals(other.fMethodName) && Arrays.equals(fParameterClasses, other.fParameterClasses));
		}

		/**
		 * Hashing the name alone agrees with equals, because equal keys always have equal names;
		 * overloads of one name share a bucket and are told apart by equals.
		 */
		public int hashCode() {
			return fMethodName.hashCode();
		}
	}
}
