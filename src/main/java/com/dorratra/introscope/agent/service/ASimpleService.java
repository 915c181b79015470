/*
 * Base for named agent services. The public start method is final and forwards to doStartService.
 * The reported version is always ServiceAdministrator's current one, so subclasses pass the
 * administrator's version check.
 */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.HashMap;
import java.util.Map;

 public abstract class ASimpleService
   implements IAgentService {
	   private final String fName;

	   protected ASimpleService(final String name) {
	      fName = name;
	   }

	   public final int IAgentService_getServiceVersion() {
	      return ServiceAdministrator.kCurrentAgentServiceVersion;
	   }

	   public final void IAgentService_startService(final IAgent agent, final Map parameters)
	      throws Exception {
	      doStartService(agent, parameters);
	   }


	   public final String getName() {
	      return fName;
	   }

	   /**
	    * Queues this instance on the administrator's shared async queue under its own name, with a
	    * fresh empty parameter map.
	    */
	   public final void registerAsync(final IAgent agent,
	                                   final ServiceAdministrator administrator) {
	      administrator.registerServiceAsync(agent,
	                                         getName(),
	                                         this,
	                                         new HashMap<Object, Object>());
	   }


	   protected abstract void doStartService(IAgent agent, Map parameters)
	     throws Exception;
}
