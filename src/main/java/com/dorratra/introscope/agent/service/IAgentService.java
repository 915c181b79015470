/*
 * Contract for agent services: a version checked by the administrator, and a start method taking
 * parameters.
 */
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

 public interface IAgentService {

   public int IAgentService_getServiceVersion();
   
   public void IAgentService_startService(IAgent agent, Map parameters)
     throws Exception;
   
}
