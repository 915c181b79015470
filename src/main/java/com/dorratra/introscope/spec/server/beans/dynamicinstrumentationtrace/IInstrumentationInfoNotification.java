/*
 * Adds an executeOnResult overload for InstrumentationInfoResult alongside the two methods
 * inherited from IBaseDINotification, all of which implementers must supply.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IInstrumentationInfoNotification extends IBaseDINotification {
    abstract public void executeOnResult(InstrumentationInfoResult result) throws ConnectionException;
}
