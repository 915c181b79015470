package com.dorratra.introscope.agent.trace;

/**
 * The ITracer represents a single potential invocation of an instrumented
 * method.
 * <br/>
 */
public interface ITracer {
    /**
     * This is called when the invocation of a instrumented method commences.
     */
    void ITracer_startTrace(int currentFrameIndex, InvocationData invocationData);

    /**
     * This is called when the invocation finally exits, whether normally or
     * exceptionally, and will supply any associated data.
     */
    void ITracer_finishTrace(int frameIndex, InvocationData invocationData);
}
