/*
 * Wraps an IEMBizRecordingServiceCallback in the messaging Callback base, registering it under
 * that interface type for the given PostOffice.
 */
package com.dorratra.introscope.spec.server.beans.bizrecording;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class EMBizRecordingCallbackWrapper extends Callback 
{
	public EMBizRecordingCallbackWrapper()
	{
		super();
	}

	public EMBizRecordingCallbackWrapper(PostOffice po, IEMBizRecordingServiceCallback wrappedCallback)
	{
		super(po, IEMBizRecordingServiceCallback.class, wrappedCallback);
	}
}
