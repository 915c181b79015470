/*
 * Wraps a servlet context object by reflection. It forwards resource and real-path lookups, each
 * taking one String argument, and keeps the context name once it has been read.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

public class ServletContextWrapper extends ObjectWrapper {
	
	static final String kServletContextInterfaceName = "javax.servlet.ServletContext";
	/**
	 * Context name cached after the first non-null reply from the container.
	 */
	private String fServletContextName;

	ServletContextWrapper(final ServletObjectFactory interfaceCache, final Object servletContext)
	throws ClassNotFoundException {
		super(interfaceCache, servletContext);
	}
	
	public String getInterfaceClassName() {
		return kServletContextInterfaceName;
	}
	
	public String getServletContextName() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// A null reply is not cached, so contexts without a name are asked again on every call.
		if (fServletContextName == null) {
			fServletContextName = (String)invokeEmptyArgumentMethodOnObject("getServletContextName");
		}
		return fServletContextName;
	}
	
	public InputStream getResourceAsStream(final String resource) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Calls the one-argument String method with resource and hands back the container's
		// stream, or null, as it is.
		return (InputStream)invokeMethodOnObject("getResourceAsStream", getOneStringParameterClassArray(), getObjectArray(resource));
	}
	
	public URL getResource(final String resource) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (URL)invokeMethodOnObject("getResource", getOneStringParameterClassArray(), getObjectArray(resource));
	}
	
	public String getRealPath(final String path) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Returns the container's real path, or null, cast to String.
		return (String)invokeMethodOnObject("getRealPath", getOneStringParameterClassArray(), getObjectArray(path));
	}
	
}
