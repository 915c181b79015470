/*
 * Wraps a servlet config object by reflection: it names the ServletConfig interface for
 * ObjectWrapper and forwards getServletName and getServletContext by method name.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

public class ServletConfigWrapper extends ObjectWrapper {

	public static final String kServletConfigInterfaceName = "javax.servlet.ServletConfig";

	ServletConfigWrapper(final ServletObjectFactory interfaceCache, final Object servletConfig)
			throws ClassNotFoundException {
		super(interfaceCache, servletConfig);
	}
	
	public String getInterfaceClassName() {
		return kServletConfigInterfaceName;
	}

	public ServletContextWrapper getServletContext() throws SecurityException,
			IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		
		final Object servletContext = invokeEmptyArgumentMethodOnObject("getServletContext");
		// A new context wrapper is built on every call. This means the name cached in
		// ServletContextWrapper lasts only as long as the returned object.
		return new ServletContextWrapper(getInterfaceCache(), servletContext);
	}
	
	public String getServletName() throws SecurityException,
	IllegalArgumentException, ClassNotFoundException,
	NoSuchMethodException, IllegalAccessException,
	InvocationTargetException {

		return (String)invokeEmptyArgumentMethodOnObject("getServletName");
	}
}
