package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * A ResponseTimer that uses the fully qualified runtime class name as the
 * instance name in the metric path.
 */
public final class ResponseTimerWithPackageName extends ResponseTimer {
    
    public ResponseTimerWithPackageName(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracedObject) {
        super(agent, parameters, probeIdentification, tracedObject);
    }

    
    /**
     * Every index gives the same name, the full runtime class name from the probe identification.
     */
    protected String getInstanceName(int index, InvocationData data) {
        return getProbeIdentification().getRuntimeFullClassName();
    }


}
