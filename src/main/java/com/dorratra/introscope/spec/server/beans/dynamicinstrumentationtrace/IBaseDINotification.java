/*
 * Extends ICallback with a handler for DynamicInstrumentationResult and a query for a
 * characterizing Class; DynamicInstrumentationNotificationConnector resolves this interface by
 * name for BaseDINotification helpers.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IBaseDINotification extends ICallback {
    abstract public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException;
    abstract public Class getCharacterizingClass() throws ConnectionException;
}
