/*
 * Agent service that, when started, registers each filter type a subclass lists with the agent's
 * transaction trace controller, in array order.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;

import java.util.Map;

public abstract class ATransactionTraceFilterRegistrationService implements IAgentService
{
  public int IAgentService_getServiceVersion ()
  {
    return ServiceAdministrator.kCurrentAgentServiceVersion;
  }

  public abstract int[] getTransactionTraceFilterTypesToRegister ();
  
  /**
   * This method is final, so subclasses only supply the type list. An empty array registers
   * nothing, and a null array throws NullPointerException.
   */
  public final void IAgentService_startService (IAgent agent, Map loadcontext) throws Exception
  {
    int [] types = getTransactionTraceFilterTypesToRegister ();
    for (int i = 0; i < types.length; i++)
    {
      agent.IAgent_getTransactionTraceController().registerTransactionTraceFilterType (types[i]);
    }
  }  
}
