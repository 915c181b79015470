package com.dorratra.introscope.threaddump.common;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Checks by agent name, so an unknown agent raises AgentNotFoundException rather than returning
 * false.
 */
public interface IThreadDumpServiceCommon extends IMessageService {
	
	/**
	 * Return true if Thread Dump is supported
	 * @param agent
	 * @return
	 * @throws ConnectionException
	 * @throws AgentNotFoundException
	 */
    boolean isThreadDumpSupported(AgentName agent) throws ConnectionException, AgentNotFoundException;

}
