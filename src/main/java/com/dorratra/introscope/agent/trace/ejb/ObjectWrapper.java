package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// The concept for this class is that it wraps an objectwith an interface
// in order to make method calls simplier.  This will cause the class
// loaded use to be the same as the class loader used for the
// interface.

/**
 * Abstract superclass wrapper class around a EJB object. The class
 * provides methods derived from the interface that are available on the
 * object.
 */
public abstract class ObjectWrapper {
	/**
	 * Shared empty arrays for no-argument calls; the argument array is never written to.
	 */
	static final Class[] kEmptyClassArray = {};
	static final Object[] kEmptyObjectArray = {};
	private final Object fObject;
	private final Class fInterfaceClass;
    private EjbObjectFactory fInterfaceCache;


	protected ObjectWrapper(EjbObjectFactory interfaceCache, Object object) throws ClassNotFoundException {

		// Store away the object, since all method calls will use this as the target.
		fObject = object;

		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);

		fInterfaceCache = interfaceCache;

		// Cache away the interface for determining what methods should exist
		// in the interface.
		fInterfaceClass = interfaceCache.getInterface(getInterfaceClassName());
	}

	protected EjbObjectFactory getInterfaceCache()
	{
		return fInterfaceCache;
	}

	/**
	 * Returns the class name of the interface to be loaded for reference into the Agent's class loader.
	 * @return the interface class name to be used as the base class.
	 */
	public abstract String getInterfaceClassName();

	public Class getInterfaceClass() {
		return fInterfaceClass;
	}

	public Object getObject() {
		return fObject;
	}

	public String toString() {
		return "[ObjectWrapper:" + fObject.toString() + "]";
	}

	protected Object invokeEmptyArgumentMethodOnObject(String methodName) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return invokeMethodOnObject(methodName, kEmptyClassArray, kEmptyObjectArray);
	}

	/**
	 * Methods are looked up on the named interface rather than the object's class, so non-public
	 * implementation classes remain callable.
	 */
	protected Object invokeMethodOnObject(String methodName, Class[] parameterClasses, Object[] parameterObjects) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Object result = null;

		try {
			Assertion.wilyAssert(false);
			Method theMethod = fInterfaceCache.getInterfaceMethod(getInterfaceClassName(), methodName, parameterClasses);
			// An exception thrown by the target is swallowed and null returned; lookup and access
			// failures still propagate to the caller.
			result = theMethod.invoke(fObject, parameterObjects);
		} catch (InvocationTargetException ite) {
			// An exception thrown by the invoked method is ignored; the result stays null.
		}

		return result;
	}

	static final Class[] kOneStringParameterClassArray = {String.class};

	protected Object[] getObjectArray(Object object) {
		return new Object[] { object };
	}
	
	protected Class[] getOneStringParameterClassArray() {
		return kOneStringParameterClassArray;
	}
}
