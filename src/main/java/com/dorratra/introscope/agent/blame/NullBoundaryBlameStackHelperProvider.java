/*
 * Hands out the same shared no-op helper on every call, in place of a helper built for each
 * thread.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider;

/**
 * A Null object implementaiton of IBoundaryBlameHelperProvider.
 *
 */
public class NullBoundaryBlameStackHelperProvider implements IBoundaryBlameStackHelperProvider {

    /**
     * Created once per class; it holds no state, so every caller can share it.
     */
    private static final IBoundaryBlameStackHelper kHelper = new NullBoundaryBlameStackHelper();
    public NullBoundaryBlameStackHelperProvider() {
        super();
    }

    public IBoundaryBlameStackHelper getCurrentThreadHelper() {
        return kHelper; 
    }
}
