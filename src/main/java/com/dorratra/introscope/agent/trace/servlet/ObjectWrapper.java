package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 
 * This class wraps runtime objects in a dynamic object invocation framework.
 * 
 * We wrap anonymous objects (don't know who implements them) with objects
 * implementing known interfaces: It allows for an intelligent dynamic invocation of methods on
 * objects without caring where they come from.
 * 
 * 
 */
public abstract class ObjectWrapper {
	/**
	 * Shared immutable argument arrays for no-argument calls, so no new arrays are allocated per
	 * call.
	 */
	static final Class[] kEmptyClassArray = new Class[0];
	static final Object[] kEmptyObjectArray = new Object[0];

	private final Object fObject;
	
	private final Class fInterfaceClass;
	
	private ServletObjectFactory fInterfaceCache;
	
	/**
	 * This array is shared by every wrapper, so callers must not modify it.
	 */
	static final Class[] kOneStringParameterClassArray = new Class[] {String.class};
		
	/**
	 * General constructor
	 * @param interfaceCache the interface loader
	 * @param object the object to be wrapped
	 * @throws ClassNotFoundException if the interface class could not be loaded
	 */
	protected ObjectWrapper(ServletObjectFactory interfaceCache, Object object) throws ClassNotFoundException {
		fObject = object;
		Assertion.wilyAssert(interfaceCache != null);
		Assertion.wilyAssert(object != null);
		fInterfaceCache = interfaceCache;
		// The interface is resolved by name through the factory. A ClassNotFoundException from the
		// lookup propagates and the wrapper is never constructed.
		fInterfaceClass = interfaceCache.getInterface(getInterfaceClassName());
	}
	
	protected ServletObjectFactory getInterfaceCache() {
		return fInterfaceCache;
	}
	
	/**
	 * Returns the class of the (super) interface implemented by the wrapped object
	 * @return the class of the interface implemented by the wrapped object
	 */
	public Class getInterfaceClass() {
	    return fInterfaceClass;
	}
	
	/**
	 * Returns the wrapped object.
	 * @return the wrapped object
	 */
	public Object getObject() {
	    return fObject;
	}
	
	public String toString() {
		// Fails with a NullPointerException if the wrapped object is null.
		return "[ObjectWrapper:" + fObject.toString() + "]";
	}
	
	/**
	 * Returns the class name of the interface represented by the wrapper.
	 * @return the class name of the interface represented by the wrapper
	 */
	public abstract String getInterfaceClassName();

	/**
	 * Invokes a given method on the wrapped object. The method will be invoked with
	 * no arguments.
	 * @param methodName the method to be invoked (does not include any leading class name)
	 * @return the result of invoking the method, or null if the method threw an exception
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException if access to the method is disallowed by normal Java access rules
	 * @throws InvocationTargetException
	 */
	protected Object invokeEmptyArgumentMethodOnObject(String methodName) 
	throws SecurityException, IllegalArgumentException, ClassNotFoundException, 
	                 NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return invokeMethodOnObject(methodName, kEmptyClassArray, kEmptyObjectArray);
	}

	/**
	 * Invokes a given method on the wrapped object. The method will be invoked with
	 * an arbitrary list of arguments.
	 * 
	 * @param methodName the method to be invoked (does not include any leading class name)
	 * @param argumentTypes list of argument types
	 * @param argumentValues list of argument values
	 * @return the result of the method invocation, or null if the method threw an exception
	 * 
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException if access to the method is disallowed by normal Java access rules
	 * @throws InvocationTargetException
	 */
	protected Object invokeMethodOnObject(String methodName, Class[] argumentTypes, Object[] argumentValues) 
	throws ClassNotFoundException, SecurityException, NoSuchMethodException, 
	                 IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Object result = null;
		
		try {
			Assertion.wilyAssert(fInterfaceCache != null);

			// The method is resolved on the named interface rather than on the object's own class,
			// so only methods that interface declares can be called.
			Method theMethod = fInterfaceCache.getInterfaceMethod(getInterfaceClassName(), methodName, argumentTypes);
			
			// Null is also the result when the invoked method returns void, so callers cannot tell
			// that case apart from a caught exception.
			result = theMethod.invoke(fObject, argumentValues);
		} catch (InvocationTargetException ite) {
			// exceptions thrown by the invoked method are ignored; null is returned
		}
		
		return result;
	}
	
	/**
	 * Utility method to build an object array with a single argument. 
	 * @param argument the object to be added to a one-element object array
	 * @return the object array with one element
	 */
	protected Object[] getObjectArray(Object argument) {
		// A new array is created on every call, because invoke receives the caller's argument
		// values.
		return new Object[] {argument};
	}

	/**
	 * Utility method returning an array of Class objects describing the parameters of 
	 * functions with one single String argument 
	 * @return an array with one class object for String
	 */
	protected Class[] getOneStringParameterClassArray() {
		return kOneStringParameterClassArray;
	}	
}
