package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.trace.TracerEncoding;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Provides tracer encodings for modeled methods.
 */
public interface ITracerProviderService
{
    /**
     * Get a tracer encoding for the method.
     * @param call
     * @return tracer to use
     */
    TracerEncoding getTracerEncoding(IModeledMethod call);
}
