/*
 * Wraps a javax.ejb.EntityContext so that its home and its EJB object are fetched by reflection
 * through the interface loaded by the factory's class loader.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

public class EntityContextWrapper extends ObjectWrapper {
	static final String kEntityContextInterfaceName = "javax.ejb.EntityContext"; //$NON-NLS-1$

	EntityContextWrapper(EjbObjectFactory interfaceCache, Object context) throws ClassNotFoundException {
		super(interfaceCache, context);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ejb.ObjectWrapper#getInterfaceClassName()
	 */
	public String getInterfaceClassName() {
		return kEntityContextInterfaceName;
	}

	public EJBHomeWrapper getEJBHome() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// invokeEmptyArgumentMethodOnObject swallows InvocationTargetException, so a container
		// exception shows up here as null, the same as a real null home.
		Object ejbHome = invokeEmptyArgumentMethodOnObject("getEJBHome");
		if (ejbHome == null) {
			return null;
		}
		
		// The new wrapper shares this factory, so its lookups use the same class loader and
		// caches.
		return new EJBHomeWrapper(getInterfaceCache(), ejbHome);
	}

	public EJBObjectWrapper getEJBObject() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Null means either no EJB object or an exception from the container's method; callers
		// cannot tell these apart.
		Object ejbObject = invokeEmptyArgumentMethodOnObject("getEJBObject");
		if (ejbObject == null) {
			return null;
		}
		
		return new EJBObjectWrapper(getInterfaceCache(), ejbObject);
	}

}
