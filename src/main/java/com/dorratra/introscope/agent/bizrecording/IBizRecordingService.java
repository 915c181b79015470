package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Interface for BizRecording service.
 *
 * This service provides two operations to the Enterprise Manager to initiate
 * and terminate BizRecording sessions.
 *
 */
public interface IBizRecordingService extends IMessageService {

    /**
     * Adds a BizRecording session to the Agent.
     * @param sessionId the recording session ID to use.
     * @param ipFilter the client IP filter to use.
     * @param languageFilter the comma separated list of language filters.
     * @param timeout the session timeout, as String.
     * @throws ConnectionException in case of connection related errors.
     */
    void addBizRecordingSession(
        String   sessionId,
        String ipFilter,
        String languageFilter,
        String timeout)
        throws ConnectionException;

    /**
     * Removes a BizRecording session from the Agent.
     * @param sessionId the recording session ID to remove.
     * @throws ConnectionException in case of connection related errors.
     */
    void removeBizRecordingSession(String sessionId)
    throws  ConnectionException;

}
