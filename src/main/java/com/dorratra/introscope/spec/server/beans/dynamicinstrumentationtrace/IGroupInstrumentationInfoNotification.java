/*
 * Adds an executeOnResult overload taking GroupInstrumentationInfoResult;
 * GroupInstrumentationInfoNotification resolves this interface by name and binds its callbacks to
 * it.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IGroupInstrumentationInfoNotification extends IBaseDINotification {
    abstract public void executeOnResult(GroupInstrumentationInfoResult result) throws ConnectionException;
}
