/*
 * Starts another service by class name instead of by direct reference. This service's own name is
 * the delegate name with " Delegator" appended. When started, it asks the subclass whether to
 * proceed. If so, the agent's service administrator loads, constructs and starts the delegate
 * synchronously, under the delegate's name and with the same parameters. Any failure is passed to
 * the subclass instead of being thrown.
 */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

 public abstract class AReflectionDelegatingService extends ASimpleService {

   private final String fDelegateServiceName;
   private final String fDelegateClassName;
   private final ClassLoader fDelegateClassLoader;

   protected AReflectionDelegatingService(final String delegateName,
                                          final String delegateClassName,
                                          final ClassLoader delegateClassLoader) {
      // Example: delegate name "Tracer" gives this service the name "Tracer Delegator", which
      // stays distinct from the delegate registered as "Tracer".
      super(delegateName + " Delegator");
      fDelegateServiceName = delegateName;
      fDelegateClassName = delegateClassName;
      fDelegateClassLoader = delegateClassLoader;
   }

   
   private final String getDelegateServiceName() {
      return fDelegateServiceName;
   }

   
   private final String getDelegateServiceClassName() {
      return fDelegateClassName;
   }
   

   private final ClassLoader getDelegateServiceClassLoader() {
      return fDelegateClassLoader;
   }

   protected final void doStartService(final IAgent agent,
                                       final Map parameters) {
      // When the subclass declines, nothing is registered and the start completes normally.
      if (environmentProbeAllowsDelegateLoad(agent)) {
         try {
            agent.IAgent_getServiceAdministrator().registerServiceSync(agent,
                                                                       getDelegateServiceName(),
                                                                       getDelegateServiceClassName(),
                                                                       getDelegateServiceClassLoader(),
                                                                       parameters);
         } catch (Throwable t) {
            // Catching Throwable covers a class that cannot be found or constructed as well as a
            // delegate whose own start throws, so none of these escapes this service's start.
            handleInvocationException(agent, t);
         }
      }
   }


   private final boolean environmentProbeAllowsDelegateLoad(final IAgent agent) {
      return doShouldAttemptDelegateLoad(agent);
   }


   private final void handleInvocationException(final IAgent agent, final Throwable t) {
      doHandleDelegateLoadException(agent, t);
   }

   protected abstract boolean doShouldAttemptDelegateLoad(final IAgent agent);

   protected abstract void doHandleDelegateLoadException(final IAgent agent, final Throwable t);

}
