/*
 * Extends ICallback directly, not IBaseDINotification, with one handler for
 * DynamicInstrumentationResult; DynamicInstrumentationNotification resolves this interface by name
 * as its callback type.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IDynamicInstrumentationNotification extends ICallback {
    abstract public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException;
}
