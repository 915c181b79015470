/*
 * Declares the messaging service operations for starting, stopping and querying named recordings
 * filtered by agent, transaction and component patterns.
 */
package com.dorratra.introscope.spec.server.beans.bizrecording;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IEMBizRecordingService extends IMessageService
{
	public int startRecording(String recordingName, String agentRegEx, String transRegEx, String compRegEx, String options) throws ConnectionException, EMBizRecordingException;
	
	public void stopRecording(String recordingName) throws ConnectionException, EMBizRecordingException;
	
	/**
	 * Declares only ConnectionException, so this query cannot report an EMBizRecordingException.
	 */
	public boolean isActive(String recordingName) throws ConnectionException;
	
	public int validateAgentRegEx(String agentRegEx)  throws ConnectionException, EMBizRecordingException;
	
}
