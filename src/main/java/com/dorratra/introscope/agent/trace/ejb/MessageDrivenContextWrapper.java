/*
 * Wraps a javax.ejb.MessageDrivenContext and exposes only its home, read through the interface
 * loaded by the factory's class loader.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

public class MessageDrivenContextWrapper extends ObjectWrapper {
	static final String kMessageDrivenContextInterfaceName = "javax.ejb.MessageDrivenContext"; //$NON-NLS-1$

	MessageDrivenContextWrapper(EjbObjectFactory interfaceCache, Object context) throws ClassNotFoundException {
		super(interfaceCache, context);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ejb.ObjectWrapper#getInterfaceClassName()
	 */
	public String getInterfaceClassName() {
		return kMessageDrivenContextInterfaceName;
	}

	public EJBHomeWrapper getEJBHome() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Null here covers both a context without a home and an exception thrown by the
		// container's getEJBHome, because the invocation helper swallows it.
		Object ejbHome = invokeEmptyArgumentMethodOnObject("getEJBHome");
		if (ejbHome == null) {
			return null;
		}

		return new EJBHomeWrapper(getInterfaceCache(), ejbHome);
	}

}
