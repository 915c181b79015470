/*
 * Extends ICallback directly with one DynamicInstrumentationResult handler;
 * DynamicInstrumentationNotificationConnector resolves this interface by name for its
 * TemporaryInstrumentationNotification constructor.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface ITemporaryInstrumentationNotification extends ICallback {
    abstract public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException;
}
