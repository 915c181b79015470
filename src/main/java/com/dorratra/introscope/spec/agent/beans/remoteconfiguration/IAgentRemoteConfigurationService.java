/*
 * Message service that sends a configuration file's bytes to a parent directory plus relative
 * path, refusing through DisabledException or DisallowedException.
 */
package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.io.IOException;

public interface IAgentRemoteConfigurationService extends IMessageService {

	void sendConfigurationFile(String parentDirPath, String relativePath, byte[] content) 
		throws ConnectionException, IOException, DisabledException, DisallowedException;
	
}
