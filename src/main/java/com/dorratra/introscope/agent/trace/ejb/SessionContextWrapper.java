/*
 * Wraps a javax.ejb.SessionContext so its home and EJB object can be read reflectively through the
 * interface loaded by the factory's class loader; both getters share that factory with the
 * wrappers they return.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

public class SessionContextWrapper extends ObjectWrapper {
	static final String kSessionContextInterfaceName = "javax.ejb.SessionContext"; //$NON-NLS-1$

	SessionContextWrapper(EjbObjectFactory interfaceCache, Object context) throws ClassNotFoundException {
		super(interfaceCache, context);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ejb.ObjectWrapper#getInterfaceClassName()
	 */
	public String getInterfaceClassName() {
		return kSessionContextInterfaceName;
	}

	public EJBHomeWrapper getEJBHome() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Null means no home or a swallowed container exception. EjbContextTracer treats a null
		// home from this getter as a local client view.
		Object ejbHome = invokeEmptyArgumentMethodOnObject("getEJBHome");
		if (ejbHome == null) {
			return null;
		}
		
		return new EJBHomeWrapper(getInterfaceCache(), ejbHome);
	}
	
	public EJBObjectWrapper getEJBObject() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The same null rule as for the home applies; a non-null result is wrapped without
		// checking that it implements javax.ejb.EJBObject.
		Object ejbObject = invokeEmptyArgumentMethodOnObject("getEJBObject");
        if (ejbObject == null) {
			return null;
		}
		
		return new EJBObjectWrapper(getInterfaceCache(), ejbObject);
	}
}
