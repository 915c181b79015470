package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.introscope.spec.metric.AgentMetricData;

/**
 * A harvest's metric data in a form packed for the wire.
 */
public interface ICompressedTimesliceData {

    /**
     * Unpacks the harvest into plain metric data entries.
     */
    AgentMetricData[] toArray();
}
