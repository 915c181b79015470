/*
 * Supplies an ITraceSupport instance and reports an integer version.
 */
package com.dorratra.introscope.agent.trace;

public interface ITraceSupportFactory {
    public int ITraceSupportFactory_getVersion();

    public ITraceSupport getTraceSupportInstance();
}
