/*
 * Times one traced call at four points, in this order: construction, endStartTrace, startEndTrace
 * and endEndTrace. The gap between endStartTrace and startEndTrace counts as the method body, and
 * the rest counts as tracer time. endEndTrace hands the trace to storeAway, which reads
 * getProbeInfo, so setProbeInfo must be called before endEndTrace.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

public class SustainabilityServiceTrace implements ISustainabilityServiceTrace {
    private ISustainabilityService service ;
    private long fStartTraceTime;
    private long fEndStartTraceTime;
    private long fStartEndTraceTime;
    private long fEndEndTraceTime;
    private ProbeInfoOverheadInfo info;

    /**
	 *  Records the start time from the service
	 */
    public SustainabilityServiceTrace(ISustainabilityService sustainabilityService) {
        this.service = sustainabilityService;
        fStartTraceTime = sustainabilityService.getNanoTime();
    }

	public void endStartTrace() {
		fEndStartTraceTime = service.getNanoTime();
	}

    public void setProbeInfo( ProbeInformation probeInformation ) {
		info =  service.getProbeInfoOverheadInfo( probeInformation );
	}

	public void startEndTrace() {
		fStartEndTraceTime = service.getNanoTime();
	}

	public void endEndTrace() {
		fEndEndTraceTime = service.getNanoTime();
		service.storeAway( this );
	}

    public ProbeInformation getProbeInfo() {
        return info.getProbeInfo();
    }

    public long getTotalElapsedTime() {
		return fEndEndTraceTime - fStartTraceTime;
	}

    /**
     * For example, stamps of 100, 130, 1130 and 1150 give 1050 elapsed minus a body of 1000, so 50
     * in tracers.
     */
    public long getTotalTimeInTracers() {
        return ( fEndEndTraceTime - fStartTraceTime  ) - ( fStartEndTraceTime - fEndStartTraceTime );
    }
}
