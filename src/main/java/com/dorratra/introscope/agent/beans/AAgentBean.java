package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.INameChangeListener;

/**
 * The AAgentBean class provides basic functionality common to all Bean that
 * operate on the underlying Agent. It also provides support for notifying Bean
 * when the underlying Agent name changes.
 * <p>
 * 
 */

public class AAgentBean extends AIsengardBean implements INameChangeListener
{
	/**
	 * Set in activate and used by passivate and name changes, so activate must run first.
	 */
	private IAgent fAgent;
	private String fQualifiedAgentName;

	public void activate() throws Exception
	{
		fAgent = (IAgent) getBeanDescriptor().getInstanceData();
		fAgent.IAgent_addNegotiatedNameChangeListener(this);
	}
	
	public void passivate()
	{
		// Unregisters before tearing down the service, so a late rename cannot recreate it.
		fAgent.IAgent_removeNegotiatedNameChangeListener(this);
		if (fQualifiedAgentName != null)
		{
			destroyMessageService(fQualifiedAgentName);
		}
	}
	
	protected final IAgent getAgent() 
	{
		return fAgent;
	}
	
	protected void createMessageService(String qualifiedAgentName)
	{
		// do nothing by default
	}

	protected void destroyMessageService(String qualifiedAgentName)
	{
		// do nothing by default 
	}
		
		
	/**
	 * Synchronized so the compare, destroy and create sequence runs as one step for concurrent
	 * renames.
	 */
	public synchronized void INameChangeListener_nameChanged(String newName)
	{
		String[] hostProcessAgent = fAgent.IAgent_getHostProcessAgentTriplet();
		String agentHost = hostProcessAgent[0];
		String agentProcess = hostProcessAgent[1];
		// Qualified name is host|process|agent, for example "h1|p1|A".
		String qualifiedAgentName = new StringBuffer().append(agentHost).append("|").append(agentProcess).append("|").append(newName).toString();
		// A rename to the same qualified name keeps the existing service.
		if (qualifiedAgentName.equals(fQualifiedAgentName))
		{
			return;
		}
		
		// The old service is removed before the new one is created, so at most one is registered
		// at a time.
		if (fQualifiedAgentName != null)
		{
			destroyMessageService(fQualifiedAgentName);
		}
		fQualifiedAgentName = qualifiedAgentName;
		createMessageService(fQualifiedAgentName);		
	}
	
}
