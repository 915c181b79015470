package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;

import java.io.ByteArrayInputStream;

public interface IClassRedefinitionCallback
{
    /**
     * Called once for each class redefined, with the class bytes passed as a stream.
     */
    void executeOnRedefinition(Class cls, ByteArrayInputStream bais);
    
    /**
     * Called when a particular class cannot be redefined due to some unsupported reason.
     * @see UnsupportedDIOperationException
     */
    void executeOnUnsupportedOperation(UnsupportedDIOperationException u, Class cls, ByteArrayInputStream bais);
}
