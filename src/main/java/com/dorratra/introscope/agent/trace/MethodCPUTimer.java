/*
 * Measures the CPU time an instrumented invocation uses and adds it to a long-average accumulator,
 * which keeps both the running total and the count of invocations. The per-thread CPU reading
 * comes from one reporter shared by every instance through static fields. It is looked up lazily
 * from the agent's service administrator. Any failure, at lookup or when reading, marks CPU timing
 * as hopeless, and no later lookup happens. Start and finish readings are stored on the
 * InvocationData, and a reading already stored there is reused rather than taken again.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.InformationNotAvailableException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * The CPU time trace handler.  It simply records the cpu differential
 * upon termination of an invocation.  It uses a long average to provide both
 * the accumulation of the total time and the number of events executed.
 */
public final class MethodCPUTimer extends ASingleMetricTracerFactory {
    /**
     * Shared by every instance; it is null before the first lookup and after any failure has set
     * fHopeless.
     */
    static private ICpuUsageReporter fReporter = null;
    /**
     * Once true, lookups stop and getCPUUsageReporter keeps returning null; only
     * debug_resetCPUUsageReporter sets it back to false.
     */
    static private boolean fHopeless = false;

    //----------------------------------------------------------------------------------
    static private ICpuUsageReporter getCPUUsageReporter(IAgent agent) {
        // A cheap check without a lock comes first; lookupCPUUsageReporter repeats the same test
        // under the class lock, so callers that race here perform the lookup only once.
        if (!fHopeless && fReporter == null) {
            lookupCPUUsageReporter(agent);
        }

        return fReporter;
    }

    //----------------------------------------------------------------------------------
    static private synchronized void lookupCPUUsageReporter(IAgent agent) {
        if (!fHopeless && fReporter == null) {
            try {
                fReporter = agent.IAgent_getServiceAdministrator().getCpuUsageReporter();
            } catch (InformationNotAvailableException inae) {
                // Set the hopeless flag to true, which will prevent us from looking up again.
                fHopeless = true;

                fReporter = null;

                // Also, issue a message to the user.
                agent.IAgent_getModuleFeedback().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Tracer_CPU_Timer_Support_Not_Available_Message"));
            } catch (ThreadDeath td) {
                // ThreadDeath is rethrown so that stopping a thread is not swallowed by the
                // catch-all below.
                throw td;
            } catch (Throwable t) {
                // Any other failure also disables further lookups.
                fHopeless = true;

                fReporter = null;

                agent.IAgent_getModuleFeedback().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
                        ("Agent_Tracer_CPU_Timer_Support_Error_Message", t.toString()));
                agent.IAgent_getModuleFeedback().verbose(t);
            }
        }
    }

    //----------------------------------------------------------------------------------
    private static synchronized void clearCPUUsageReporter() {
        // Called when a read fails, which turns CPU timing off for every instance, not only the
        // one that hit the error.
        fHopeless = true;
        fReporter = null;
    }

    //----------------------------------------------------------------------------------
    static synchronized void debug_resetCPUUsageReporter() {
        fHopeless = false;
        fReporter = null;
    }

    //----------------------------------------------------------------------------------
    public MethodCPUTimer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
        super(agent, parameters, probeIdentification, sampleTracedObject);
        // The lookup runs at construction, so an unavailable reporter is reported before the first
        // traced call.
        getCPUUsageReporter(agent);
    }

    //----------------------------------------------------------------------------------
    public void ITracer_startTrace(int frameIndex, InvocationData invocationData) {
        ICpuUsageReporter reporter = getCPUUsageReporter(getAgent());

        if (reporter != null) {
            // A negative value means no start reading is stored yet for this invocation; an
            // existing start reading is kept.
            if (invocationData.getCPUStartTime() < 0) {
                invocationData.setCPUStartTime(getCPUUsage(reporter));
            }
        }

        // The blame stack is pushed whether or not a reporter exists, so the pop in
        // ITracer_finishTrace always has a matching push.
        addToBlameStackIfEnabled(invocationData);
    }

    //----------------------------------------------------------------------------------
    protected final IDataAccumulator createDataAccumulator(String metricName) {
        return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(metricName);
    }

    //----------------------------------------------------------------------------------
    public void ITracer_finishTrace(int frameIndex, InvocationData invocationData) {
        // The pop comes before any early exit so the blame stack stays balanced even when no CPU
        // time is recorded.
        BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);

        ICpuUsageReporter reporter = getCPUUsageReporter(getAgent());


        // If reading at start failed, getCPUUsage stored 0 but also cleared the reporter, so the
        // reporter is null here and the invocation is skipped.
        if (reporter != null) {
            long startTimeCPU = invocationData.getCPUStartTime();

            if (startTimeCPU >= 0) {
                long finishTimeCPU = invocationData.getCPUFinishTime();

                // The finish reading is stored so a later read of this InvocationData sees the
                // same value.
                if (finishTimeCPU < 0) {
                    finishTimeCPU = getCPUUsage(reporter);
                    invocationData.setCPUFinishTime(finishTimeCPU);
                }

                ILongAverageDataAccumulator averageDataAccumulator = (ILongAverageDataAccumulator) getDataAccumulator(invocationData);

                if (!averageDataAccumulator.IDataAccumulator_isShutOff()) {
                    averageDataAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(elapsedTime(startTimeCPU, finishTimeCPU), blameStackSnapshot);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------
    private long elapsedTime(long startTimeCPU, long finishTimeCPU) {
        // The result is clamped at zero. A start of 100 and a finish of 350 give 250, while a
        // start of 500 and a finish of 480 give 0. A failed finish read returns 0, which also ends
        // up as 0 here.
        return (finishTimeCPU > startTimeCPU) ? (finishTimeCPU - startTimeCPU) : 0;
    }

    //----------------------------------------------------------------------------------
    private long getCPUUsage(ICpuUsageReporter reporter) {
        // A reporter that cannot supply per thread CPU usage throws an
        // InformationNotAvailableException; CPU timing is then disabled.
        try {
            // On failure the shared reporter is cleared and 0 is returned, so callers get a number
            // instead of an exception.
            return reporter.ICpuUsageReporter_getCpuUsage();
        } catch (InformationNotAvailableException inae) {
            clearCPUUsageReporter();

            getAgent().IAgent_getModuleFeedback().debug("Misconfigured platform monitor threw an exception when attempting to access per thread CPU usage");
            getAgent().IAgent_getModuleFeedback().debug(inae);

            return 0;
        }
    }
}
