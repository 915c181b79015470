/*
 * Adds an executeOnResult overload for DynamicDirectivesResult; implementers must also supply both
 * methods inherited from IBaseDINotification.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IDynamicDirectivesNotification extends IBaseDINotification {
    abstract public void executeOnResult(DynamicDirectivesResult result) throws ConnectionException;
}
