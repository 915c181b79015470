/*
 * Connects per-call sustainability traces to the service that owns them. A trace is started, takes
 * its clock readings through getNanoTime, and is handed back to storeAway, which adds its timings
 * to the ProbeInfoOverheadInfo for its probe. Report loggers can be registered to receive the
 * reports.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.util.adt.IAtomicNumberFactory;

/**
 *  Lookup service for storing overhead information about tracers
 */
public interface ISustainabilityService {
    ISustainabilityServiceTrace startSustainabilityTrace();

    IAtomicNumberFactory getFactory();

    ProbeInfoOverheadInfo getProbeInfoOverheadInfo( ProbeInformation probeInformation );

    void storeAway( ISustainabilityServiceTrace sustainabilityServiceTrace );

    IAgent getAgent();

    boolean isSustainabilityMetricsEnabled();
    
    long getNanoTime();
    
    void addSustainabilityReportLogger( ISustainabilityReportLogger logger );
    
    void removeSustainabilityReportLogger( ISustainabilityReportLogger logger );
    
    void clearSustainabilityReportLoggerSet();
}
