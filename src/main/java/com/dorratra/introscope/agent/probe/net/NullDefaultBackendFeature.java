/*
 * A do-nothing default backend feature: it reports that no backend was touched, ignores any
 * backend it is given, and fails an assertion if asked for a host or port.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.blamestackfeature.NullBlameStackFeature;
import com.dorratra.wilyassert.Assertion;

/**
 * Null Object implementation of the default backend feature.
 */
public final class NullDefaultBackendFeature extends NullBlameStackFeature implements IDefaultBackendFeature
{
    /**
     * Shared single instance; the class keeps no state, so one object serves every caller.
     */
    public static final IDefaultBackendFeature INSTANCE = new NullDefaultBackendFeature();
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature#backendWasTouchedInMostRecentBlameFrame()
     */
    public boolean backendWasTouchedInMostRecentBlameFrame()
    {
        // Always false, so a caller that checks this first never reaches getHost or getPort.
        return false;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature#setDefaultBackend(java.lang.String, java.lang.String, int)
     */
    public void setDefaultBackend(String defaultBackendMetricName, String host, int port)
    {
        // do nothing
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature#getHost()
     */
    public String getHost()
    {
        // Reaching this reports a failed assertion through wilyFail; if that call returns, an
        // empty host comes back.
        Assertion.wilyFail("No backend was touched in this blame frame");
        return "";
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.probe.net.IDefaultBackendFeature#getPort()
     */
    public int getPort()
    {        
        // Same failed assertion as getHost, with 0 returned if the assertion call returns.
        Assertion.wilyFail("No backend was touched in this blame frame");
        return 0;
    }
    
}
