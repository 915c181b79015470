package com.dorratra.introscope.agent.beans;

import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.util.INameChangeListener;

/**
 * The AAgentBeanNameListener class provides base functionality for name
 * change listeners for subclasses of AAgentRemoteBean.
 * <p>
 * 
 */

public abstract class AAgentBeanNameListener implements INameChangeListener {

	AAgentRemoteBean fBean;
	Class fServiceClass;

	/**
	 * Constructor simply saves passed in values to be retrieved later
	 * 
	 * @param bean the bean associated with this instance
	 * @param serviceClass the class of the service associated with this
	 *        instance
	 */
	public AAgentBeanNameListener(AAgentRemoteBean bean, Class serviceClass) {
		fBean = bean;
		fServiceClass = serviceClass;
	}

	/**
	 * Perform the actions necessary upon a name change.
	 * 
	 * @param newName the new name of the agent bean
	 */
	protected void executeOnNameChanged(String newName) {
		// The old service is destroyed first, so the bean is never registered under two names.
		try {
			if (fBean.getQualifiedAgentName() != null) {
				fBean.destroyMessageServiceFromListener(fServiceClass);
			}

			// Same host|process|name format as AAgentBean, built from the values stored at
			// activation.
			fBean.setQualifiedAgentName(fBean.getAgentHost() + "|" + fBean.getAgentProcess() + "|" + newName);

			fBean.getAgent().IAgent_getModuleFeedback().verbose("Registering " + fBean.getClass() + " for new agent name : " + fBean.getQualifiedAgentName());
			// Registered for both the Workstation and Server categories.
			fBean.createMessageServiceFromListener(fServiceClass, fBean.getQualifiedAgentName(), new String[] { "Workstation", "Server" });
		} catch (EntryAlreadyExistsException ee) {
			// the service is already registered under this name; only log verbosely
			fBean.getAgent().IAgent_getModuleFeedback().verbose("Failed to re-register " + fBean.getClass() + " on Agent name change event.");
		} catch (Exception e) {
			fBean.getAgent().IAgent_getModuleFeedback().warn("Failed to re-register " + fBean.getClass() + " on Agent name change event.");
			fBean.getAgent().IAgent_getModuleFeedback().debug("Failed to re-register " + fBean.getClass() + " on Agent name change event.", e);
		}
	}

}
