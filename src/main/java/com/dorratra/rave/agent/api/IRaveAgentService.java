package com.dorratra.rave.agent.api;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The agent's change detector as the server sees it, registered under SERVICE_PREFIX plus the
 * change detector's agent ID.
 */
public interface IRaveAgentService extends IMessageService {

	/**
	 * The full name is this prefix directly followed by the ID, with no separator.
	 */
	public static final String SERVICE_PREFIX = "ChangeDetectorAgent_";

	/**
	 * @return the data-source profile file
	 */
	byte[] getRaveConfig();

	/**
	 * Replaces the data-source profile file.
	 */
	void setRaveConfig(byte[] newContent);

	/**
	 * Stops the agent ID notification started under the given request id.
	 */
	void stopAgentNameMappingNotification(int reqId);
}
