/*
 * Receives recorded components for a named recording, one at a time or in batches;
 * EMBizRecordingCallbackWrapper registers implementations of this interface with a PostOffice.
 */
package com.dorratra.introscope.spec.server.beans.bizrecording;

import com.dorratra.introscope.spec.common.bizrecording.BizTransactionRecordedComponent;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IEMBizRecordingServiceCallback extends ICallback
{
	public void recordComponent(String recordingName, BizTransactionRecordedComponent component) throws ConnectionException;	
	
	public void recordComponents(String recordingName, BizTransactionRecordedComponent[] components) throws ConnectionException;
}
