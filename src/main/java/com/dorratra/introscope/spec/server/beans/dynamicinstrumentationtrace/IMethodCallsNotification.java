/*
 * Adds an executeOnResult overload for MethodCallsResult on top of IBaseDINotification; each of
 * its methods may throw ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IMethodCallsNotification extends IBaseDINotification {
    abstract public void executeOnResult(MethodCallsResult result) throws ConnectionException;
}
