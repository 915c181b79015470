/*
 * Timing record for one traced call, stamped at four points so tracer time can be split from
 * method time.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

public interface ISustainabilityServiceTrace {
    void endStartTrace();

    void setProbeInfo( ProbeInformation probeInformation );

    void startEndTrace();

    void endEndTrace();

    ProbeInformation getProbeInfo();

    long getTotalElapsedTime();

    long getTotalTimeInTracers();
}
