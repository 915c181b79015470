package com.dorratra.introscope.spec.agent.beans.bizrecording;

import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Agent-side control of business transaction recordings, keyed by a recording id. stopRecording
 * must be given the id that was passed to startRecording.
 */
public interface IAgentBizRecordingService extends IMessageService {

	/**
	 * Instruct the agent to start a business transaction recording.
	 * 
	 * @param bizTxRecordingId
	 *            the unique id for the recording.
	 * @param businessTxName
	 * 			  The name of the transaction type that should be tracked.
	 * @param agentName
	 *            the name of the element in the agent hierarchy that should be monitored for the
	 *            business transactions
	 * @param clientFilter
	 *            the client filter used to restrict collection to particular users, may be null or
	 *            empty.
	 * @param callback
	 *            receives the result of the recorded transactions or an error when the bizTx
	 *            recording has exceeded its timeout. This object is only good for calling once per
	 *            wrapper.
	 * @throws ConnectionException
	 *             when it too late to give the wrapper the result
	 */
	public void startRecording(String bizTxRecordingId, String businessTxName, String agentName, String clientFilter,
			EMBizRecordingCallbackWrapper callback) throws ConnectionException;

	/**
	 * Instruct the agent to stop a business transaction recording.
	 * 
	 * @param bizTxRecordingId
	 *            the unique id for the recording.
	 * @throws ConnectionException 
	 */
	public void stopRecording(String bizTxRecordingId) throws ConnectionException;

}
