/*
 * Starts an agent service that waits for the agent's server connection and attaches an observer to
 * it. Each connection-up adds the subclass's bean class to that connection, passing the agent
 * along with it, while connection-down is a hook for subclasses. fAgent is set first because the
 * observer's callbacks read it.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.isengard.container.BeanActivationException;

import java.util.Map;

/**
 * The AAgentBeanRegisteringService class registers a bean with the server
 * connection each time that connection comes up.
 * <p>
 * 
 */

public abstract class AAgentBeanRegisteringService implements IAgentService
{

	private IAgent fAgent;
	
	public void IAgentService_startService(IAgent agent, Map parameters) throws Exception
	{
		fAgent = agent;
		// busy-wait until the server connection is available
		while (fAgent.IAgent_getIsengardServerConnection() == null)
		{
		}
		IServerConnectionNotification n = new ServerConnectionNotification();
		fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(n);
	}
	
	private class ServerConnectionNotification implements IServerConnectionNotification {
		public void connectionUp() {
			noticeConnectionUp(fAgent);
		}

		public void connectionDown() {
			noticeConnectionDown(fAgent);
		}

	}
	
	
	protected void noticeConnectionUp(IAgent agent)
	{
		try
		{
			// A BeanActivationException is logged as an error naming this service and the bean
			// class, with details at verbose level, and is not rethrown.
			agent.IAgent_getIsengardServerConnection().addBean(getBeanClass(), agent);
		} catch (BeanActivationException e)
		{
			agent.IAgent_getModuleFeedback().error("The " + getClass().getName() + " extension was unable to register the bean " + getBeanClass().getName());
			agent.IAgent_getModuleFeedback().verbose(e);
		}	
	}
	
	protected void noticeConnectionDown(IAgent agent)
	{
		// override to process the connection down notification.
	}
	
	protected abstract Class getBeanClass();
}
