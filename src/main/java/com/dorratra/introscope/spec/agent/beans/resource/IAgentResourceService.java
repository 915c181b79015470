/*
 * Message service that returns a String for a named resource and may fail with ConnectionException
 * or IOException.
 */
package com.dorratra.introscope.spec.agent.beans.resource;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.IOException;

public interface IAgentResourceService extends IMessageService {
	
	public String getResource(String resourceName) throws ConnectionException, IOException;
	
}
