/*
 * Wraps a servlet object and calls its methods reflectively through ObjectWrapper.
 * getServletContext reaches the context through getServletConfig() the first time it is called,
 * stores that wrapper in a field and returns the same wrapper on later calls.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

public class ServletWrapper extends ObjectWrapper {
   static final String kServletInterfaceName = "javax.servlet.Servlet";
   private ServletContextWrapper fServletContext;

   ServletWrapper(ServletObjectFactory interfaceCache, Object servlet) throws ClassNotFoundException {
      super(interfaceCache, servlet);
   }

   public String getInterfaceClassName() {
      return "javax.servlet.Servlet";
   }

   public ServletConfigWrapper getServletConfig() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      // Each call invokes the servlet again and returns a new config wrapper.
      Object servletConfig = this.invokeEmptyArgumentMethodOnObject("getServletConfig");
      return new ServletConfigWrapper(this.getInterfaceCache(), servletConfig);
   }

   public ServletContextWrapper getServletContext() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      if (this.fServletContext == null) {
         this.fServletContext = this.getServletConfig().getServletContext();
      }

      return this.fServletContext;
   }
}
