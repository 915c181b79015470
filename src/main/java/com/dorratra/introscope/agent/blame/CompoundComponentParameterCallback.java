/*
 * Chains two parameter callbacks so that both add their parameters into the same map, the first
 * callback before the second.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

/**
 * Compound implementation of IComponentParameterCallback.
 * 
 */
public class CompoundComponentParameterCallback implements IComponentParameterCallback {
    private final IComponentParameterCallback firstCallback;
    private final IComponentParameterCallback secondCallback;

    public CompoundComponentParameterCallback(
            final IComponentParameterCallback firstCallback,
            final IComponentParameterCallback secondCallback) {
        this.firstCallback = firstCallback;
        this.secondCallback = secondCallback;
    }

    public void IComponentParameterCallback_addParameters(Map parameters) {
        // Null callbacks are skipped, and so is this object itself, which would otherwise call
        // back into this method without end.
        if (firstCallback != null && firstCallback != this)
            firstCallback.IComponentParameterCallback_addParameters(parameters);
        
        if (secondCallback != null && secondCallback != this)
            secondCallback.IComponentParameterCallback_addParameters(parameters);
    }
}
