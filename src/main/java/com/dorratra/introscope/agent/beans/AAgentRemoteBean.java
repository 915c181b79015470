package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.INameChangeListener;

/**
 * The AAgentRemoteBean class provides basic functionality common to remote
 * agent beans that follow changes of the agent name.
 * <p>
 * 
 */

public abstract class AAgentRemoteBean extends AIsengardBean
{
	private IAgent fAgent;
	private String fAgentHost;
	private String fAgentProcess;
	private String fQualifiedAgentName;
	private INameChangeListener fChangeListener;

	volatile private boolean fActive;

	/**
	 * Constructor instantiates an object that provides notification for changes
	 * to the agent name.
	 */
	public AAgentRemoteBean()
	{
		// The listener is created in the constructor, before any subclass constructor body runs.
		// createChangeListener must not depend on subclass fields.
		setChangeListener(createChangeListener());
	}

	public void setAgent(IAgent agent)
	{
		fAgent = agent;
	}

	public IAgent getAgent()
	{
		return fAgent;
	}

	public void setAgentHost(String agentHost)
	{
		fAgentHost = agentHost;
	}

	public String getAgentHost()
	{
		return fAgentHost;
	}

	public void setAgentProcess(String agentProcess)
	{
		fAgentProcess = agentProcess;
	}

	public String getAgentProcess()
	{
		return fAgentProcess;
	}

	public void setQualifiedAgentName(String qualifiedAgentName)
	{
		fQualifiedAgentName = qualifiedAgentName;
	}

	public String getQualifiedAgentName()
	{
		return fQualifiedAgentName;
	}

	private void setChangeListener(INameChangeListener listener)
	{
		fChangeListener = listener;
	}

	protected INameChangeListener getChangeListener()
	{
		return fChangeListener;
	}

	protected abstract INameChangeListener createChangeListener();

	/**
	 * Stores the agent with its host and process, marks this bean active and
	 * registers the change listener for changes to the name of the agent.
	 */
	public void activate() throws IsengardException
	{
		// Host and process are cached here because the listener builds the qualified name from
		// them and not from the agent.
		setAgent((IAgent) getBeanDescriptor().getInstanceData());
		String[] temp = getAgent().IAgent_getHostProcessAgentTriplet();
		setAgentHost(temp[0]);
		setAgentProcess(temp[1]);

		// Marked active before the listener is added, so a callback arriving during registration
		// sees an active bean.
		fActive = true;
		getAgent().IAgent_addNegotiatedNameChangeListener(getChangeListener());
	}

	/**
	 * Returns the service class associated with this agent bean
	 * 
	 * @return the Service class of this agent bean
	 */

	protected abstract Class getServiceClass();

	/**
	 * Removes the change listener from the agent and marks this bean inactive.
	 */
	public void passivate()
	{
		INameChangeListener l = getChangeListener();
		// A null listener from createChangeListener is tolerated here.
		if (l != null)
		{
			getAgent().IAgent_removeNegotiatedNameChangeListener(l);
		}
		fActive = false;
		super.passivate();
	}

	private boolean isActive()
	{
		return fActive;
	}

	/**
	 * This method allows the destroyMessageService call to be available to the
	 * listener.
	 * 
	 * @param serviceClass
	 * @throws InvalidPathException
	 * @throws InvalidIsengardInterface
	 * @throws ConnectionException
	 */

	public void destroyMessageServiceFromListener(Class serviceClass) throws InvalidPathException, InvalidIsengardInterface, ConnectionException
	{
		// Uses the stored qualified name, so call it before setQualifiedAgentName changes it.
		destroyMessageService(serviceClass, getQualifiedAgentName());
	}

	/**
	 * This method allows the createMessageService call to be available to the
	 * listener.
	 * 
	 * @param serviceClass
	 * @param qualifiedAgentName
	 * @param categories
	 * @throws EntryAlreadyExistsException
	 * @throws InvalidPathException
	 * @throws InvalidIsengardInterface
	 * @throws ConnectionException
	 */

	public void createMessageServiceFromListener(Class serviceClass, String qualifiedAgentName, String[] categories) throws EntryAlreadyExistsException,
			InvalidPathException, InvalidIsengardInterface, ConnectionException
	{
		// Registers under the stored qualified name with the Workstation and Server categories.
		createMessageService(serviceClass, getQualifiedAgentName(), new String[] { "Workstation", "Server" });
	}
}
