/*
 * Registers flagged AgentMessageServiceRegistration objects under the name
 * "host|process|agent/relative". It does this by building a plain MessageServiceRegistration copy,
 * registering the copy through the superclass, and wrapping the result. The caller gets the
 * wrapper, and the registry keeps it in fAgentRegistrations. On a name change every wrapper drops
 * its underlying reference and registers again under a freshly built name. The public methods that
 * touch the list are synchronized.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.container.MessageServiceRegistry;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This MessageServiceRegistry will prepend the full agent name to the service name if
 * prependAgentNameToRelativeServiceName is set in the AgentMessageServiceRegistration,
 * and re-registers those services when the agent name changes. Connection up and down
 * events are passed on to the registry.
 */
public class AgentMessageServiceRegistry extends MessageServiceRegistry implements IServerConnectionNotification, INameChangeListener {

	private final IsengardServerConnectionManager fConnectionManager;

	/**
	 * Holds only AgentMessageServiceReference wrappers for flagged registrations; unflagged ones
	 * are never tracked.
	 */
	private final List fAgentRegistrations = new ArrayList();

	public AgentMessageServiceRegistry(IModuleFeedbackChannel feedback, IsengardServerConnectionManager connectionManager) {
		super(feedback, null);
						
		fConnectionManager = connectionManager;
	}

	/**
	 * Unflagged registrations, and registrations of any other type, go straight to the superclass
	 * unchanged.
	 */
	public synchronized IMessageServiceReference addMessageServiceRegistration(MessageServiceRegistration registration) throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
		if (registration instanceof AgentMessageServiceRegistration) {
			AgentMessageServiceRegistration agentRegistration = (AgentMessageServiceRegistration) registration;
			if (agentRegistration.isPrependAgentNameToRelativeServiceName()) {
				return addAgentMessageServiceRegistration(agentRegistration);
			}
		}
		return super.addMessageServiceRegistration(registration);
	}

	private synchronized IMessageServiceReference addAgentMessageServiceRegistration(AgentMessageServiceRegistration registration) throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
		// The renamed copy is what gets registered. The original stays untouched in the wrapper so
		// it can be renamed again later.
		MessageServiceRegistration namedRegistration = getNamedMessageServiceRegistration(registration);
		IMessageServiceReference ref = super.addMessageServiceRegistration(namedRegistration);
		AgentMessageServiceReference agentServiceRef = new AgentMessageServiceReference(registration, ref);
		fAgentRegistrations.add(agentServiceRef);
		return agentServiceRef;
	}

	private MessageServiceRegistration getNamedMessageServiceRegistration(AgentMessageServiceRegistration registration) {
		// The agent name is read from the connection manager each time, so a rename yields the
		// current name.
		String fullAgentName = getFullAgentName(fConnectionManager.getClientInfo());

		// prepend full agent name to relative service name
		String relativeServiceName = registration.getRelativeServiceName();
		// Example: host "h1", process "p" and actual agent name "a" give "h1|p|a". A relative name
		// "svc" becomes "h1|p|a/svc", while a null or empty one becomes just "h1|p|a".
		if (relativeServiceName == null || relativeServiceName.length() == 0) {
			relativeServiceName = fullAgentName;
		} else {
			relativeServiceName = new StringBuffer().append(fullAgentName).append('/').append(relativeServiceName).toString();
		}

		// This constructor does not take the hub-name flag, so the next line copies it over.
		MessageServiceRegistration namedRegistration = new MessageServiceRegistration(registration.getHandler(), registration.getInterfaceClass(), relativeServiceName, registration.getSecurityGroups(), registration.isGrouped());

		namedRegistration.setPrependHubNameToRelativeServiceName(registration.isPrependHubNameToRelativeServiceName());
		
		return namedRegistration;
	}

	private String getFullAgentName(ClientInfo clientInfo) {
		return MessageFormat.format("{0}|{1}|{2}", new Object[] {clientInfo.getHostName(), clientInfo.getProcessName(), fConnectionManager.getActualAgentName()});
	}
	
	public void connectionDown() {
		noticeDisconnected();
	}

	public void connectionUp() {
		// Uses the post office of the server currently reported as connected.
		noticeConnected(fConnectionManager.getConnectedServer().getPostOffice());
	}

	/**
	 * The newName argument is not read; each name is rebuilt from the connection manager. If
	 * re-registration throws, the wrapper keeps a null reference but stays in the list, so the
	 * next name change tries again.
	 */
	public synchronized void INameChangeListener_nameChanged(String newName) {
		Iterator iter = fAgentRegistrations.iterator();
		while (iter.hasNext()) {
			AgentMessageServiceReference ref = (AgentMessageServiceReference) iter.next();
			ref.unregisterActualReference();
			MessageServiceRegistration namedServiceRegistration = getNamedMessageServiceRegistration(ref.fOriginalServiceRegistration);
			try {
				ref.fActualServiceReference = super.addMessageServiceRegistration(namedServiceRegistration);
			} catch (Exception e) {
				getModuleFeedback().debug(e);
			}
		}
	}

	/**
	 * Returns false if the reference was not tracked.
	 */
	public synchronized boolean removeAgentServiceReference(AgentMessageServiceReference reference) {
		return fAgentRegistrations.remove(reference);
	}

	/**
	 * Callers hold this wrapper rather than the superclass reference, so a rename can swap the
	 * underlying reference without invalidating the caller's handle.
	 */
	private class AgentMessageServiceReference implements IMessageServiceReference {

		IMessageServiceReference fActualServiceReference;
		
		AgentMessageServiceRegistration fOriginalServiceRegistration;

		public AgentMessageServiceReference(AgentMessageServiceRegistration originalServiceRegistration, IMessageServiceReference actualServiceReference) {
			fOriginalServiceRegistration = originalServiceRegistration;
			fActualServiceReference = actualServiceReference;
		}

		/**
		 * The wrapper is removed from the list first, so a concurrent rename cannot register it
		 * again.
		 */
		public void unregister() {
			removeAgentServiceReference(this);
			unregisterActualReference();
		}
		
		/**
		 * The null check makes repeated calls harmless.
		 */
		void unregisterActualReference() {
			if (fActualServiceReference != null) {
				fActualServiceReference.unregister();
				fActualServiceReference = null;
			}
		}
	}
}
