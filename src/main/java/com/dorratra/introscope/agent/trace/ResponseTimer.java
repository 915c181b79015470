package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * A Tracer that times the average length of time it takes to execute the body
 * between the beginning and return of a method according to some
 * classifications.
 */
public class ResponseTimer extends ABlameTimer {

    /**
     * Defaults traceConcurrency to false.
     */
    public ResponseTimer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracedObject) {
        this(agent, parameters, probeIdentification, tracedObject, false);
    }

    public ResponseTimer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracedObject, boolean traceConcurrency) {
        super(agent, parameters, probeIdentification, tracedObject, traceConcurrency);
    }

    /**
     * These strings label the metrics that ABlameTimer reports for this timer.
     */
    protected final String getRateString() {
        return "Responses Per Second";
    }

    protected final String getAverageString() {
        return "Average Response Time (ms)";
    }

    protected final String getCountString() {
        return "Concurrent Invocations";
    }

}
