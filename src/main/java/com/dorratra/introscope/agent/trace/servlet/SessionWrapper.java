/*
 * Gives tracing code typed access to a servlet session that it holds only as a plain Object,
 * through the reflective calls of the ObjectWrapper base; each accessor forwards one session
 * method and passes every reflection exception on to its caller.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

public class SessionWrapper extends ObjectWrapper {

  private static final String kHttpSessionInterfaceName = "javax.servlet.http.HttpSession";
  private static final String kGetServletContextMethod = "getServletContext";

  SessionWrapper(ServletObjectFactory interfaceCache, Object session) throws ClassNotFoundException {
    super(interfaceCache, session);
  }

  public String getInterfaceClassName() {
    return kHttpSessionInterfaceName;
  }

  public String getId() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
    NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // The cast relies on the reflected getId returning a String, and any other type raises
    // ClassCastException.
    return (String) invokeEmptyArgumentMethodOnObject("getId");
  }

  public ServletContextWrapper getServletContext() throws SecurityException, IllegalArgumentException,
    ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Object servletContext = invokeEmptyArgumentMethodOnObject(kGetServletContextMethod);
    // The child wrapper gets this wrapper's interface cache, so the context's methods are looked
    // up through the same factory.
    return new ServletContextWrapper (getInterfaceCache(), servletContext);
  }

  public Object getAttribute(String key) throws SecurityException, IllegalArgumentException, ClassNotFoundException,
    NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // The single-String parameter type array lets the reflective lookup find the one-argument
    // overload, and the key goes in as that single argument.
    return invokeMethodOnObject("getAttribute", getOneStringParameterClassArray(), new Object[] { key });
  }

  public Object getValue(String key) throws SecurityException, IllegalArgumentException, ClassNotFoundException,
    NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    // Same lookup as getAttribute, but against the session's getValue method.
    return invokeMethodOnObject("getValue", getOneStringParameterClassArray(), new Object[] { key });
  }
}
