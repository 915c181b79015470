/*
 * No-op IBoundaryBlameStackHelper: it ignores the linked stack and every frontend and backend
 * signal. The frontend and backend lookups return null, and isInBackend returns false.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;

/**
 * A Null object implementation of IBoundaryBlameStackHelper.
 *
 */
public class NullBoundaryBlameStackHelper implements IBoundaryBlameStackHelper {

    public NullBoundaryBlameStackHelper() {
        super();
    }

    public void setBoundaryBlameStack(BoundaryBlameStack boundaryBlameStack) {
    }

    public void signalNewFrontend(String fHeadNode) {
    }

    public void signalFrontendPopped(String fHeadNode) {
    }

    public void signalNewBackend(String fEndNode) {
    }

    public void signalBackendPopped(String fEndNode) {
    }

    public String getFrontend() {
        return null;
    }
    
    public String getBackend() {
        return null;
    }
    
    /**
     * Never in a backend, since no backend is ever recorded.
     */
    public boolean isInBackend() {
        return false;
    }
}
