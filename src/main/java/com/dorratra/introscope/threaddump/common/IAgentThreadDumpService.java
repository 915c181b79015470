package com.dorratra.introscope.threaddump.common;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Agent-side service; getThreadDump can fail because of the connection, because the operation is
 * unsupported, or with an agent-specific TDAgentException.
 */
public interface IAgentThreadDumpService extends IMessageService {
	
	/**
	 * Return true if Agent supports Customized Agent Thread Dump header
	 * 
	 * @return
	 * @throws ConnectionException
	 */
	boolean isThreadDumpSupported() throws ConnectionException;


		/**
		 * Requests a thread dump from the agent.
		 * 
		 * @param reqName
		 * @param appName
		 * @return the thread dump
		 * @throws ConnectionException
		 * @throws UnsupportedOperationException
		 * @throws TDAgentException
		 */
		WrapperWilyThreaddump getThreadDump(String reqName,
				String appName) throws ConnectionException, UnsupportedOperationException, TDAgentException;
}
