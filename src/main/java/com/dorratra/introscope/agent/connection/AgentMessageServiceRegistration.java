/*
 * Adds to the container's service registration a flag, false unless set, that
 * AgentMessageServiceRegistry reads to decide whether to register the service under a name
 * prefixed with the full agent name. All constructors pass their arguments straight to the
 * superclass.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public class AgentMessageServiceRegistration extends MessageServiceRegistration {
	
	/**
	 * No constructor takes this value; it can only be changed through the setter.
	 */
	private boolean fPrependAgentNameToRelativeServiceName;

	public AgentMessageServiceRegistration(IMessageService handler, Class interfaceClass, String relativeServiceName, String[] securityGroups, boolean isGrouped) {
		super(handler, interfaceClass, relativeServiceName, securityGroups, isGrouped);
	}

	public AgentMessageServiceRegistration(IMessageService handler, Class interfaceClass, String[] securityGroups, boolean isGrouped) {
		super(handler, interfaceClass, securityGroups, isGrouped);
	}

	public AgentMessageServiceRegistration(IMessageService handler, Class interfaceClass, String relativeServiceName, String[] securityGroups) {
		super(handler, interfaceClass, relativeServiceName, securityGroups);
	}

	public boolean isPrependAgentNameToRelativeServiceName() {
		return fPrependAgentNameToRelativeServiceName;
	}
	
	public void setPrependAgentNameToRelativeServiceName(boolean newValue) {
		fPrependAgentNameToRelativeServiceName = newValue;
	}
}
