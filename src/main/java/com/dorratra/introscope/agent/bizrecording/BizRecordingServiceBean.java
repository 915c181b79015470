/*
 * A remote bean through which the server starts and stops recording sessions. Each call is
 * forwarded, keyed by session id, to the recording administrator of the enterprise agent.
 */
package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.beans.AAgentBeanNameListener;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.spec.agent.beans.bizrecording.IAgentBizRecordingService;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.INameChangeListener;

public class BizRecordingServiceBean extends AAgentRemoteBean implements IAgentBizRecordingService {


	/**
	 * The filters and the timeout pass through unparsed. The administrator converts the timeout to
	 * milliseconds and ignores a session id that is already present.
	 */
	public void startRecording(String sessionId, String ipFilter, String languageFilter,
					String timeout, EMBizRecordingCallbackWrapper callback) throws ConnectionException {
		// Add the session to the administrator
		((EnterpriseAgent)getAgent()).getBizRecordingAdministrator().addBizRecordingSession(sessionId, ipFilter,
				languageFilter, timeout, callback);
	}


	/**
	 * Removing an unknown id changes nothing apart from the debug message.
	 */
	public void stopRecording(String sessionId) throws ConnectionException {
		((EnterpriseAgent)getAgent()).getBizRecordingAdministrator().removeBizRecordingSession(sessionId);
	}

	
	/**
	 * The service interface that this bean reports.
	 */
	protected Class getServiceClass() {
		return IAgentBizRecordingService.class;
	}


	protected INameChangeListener createChangeListener() {
		// The listener passes each new name on to executeOnNameChanged.
		return new AAgentBeanNameListener(this, getServiceClass()) {
			public void INameChangeListener_nameChanged(String newName) {
				executeOnNameChanged(newName);
			}
		};
	}
}
