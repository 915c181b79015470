/*
 * On the first start a minimal agent profile is written into the given directory and the agent is
 * built from it; later starts reuse that agent. Both start and take are synchronized on the class.
 * take harvests and resets every accumulator, so each value is returned once and the next take
 * sees only what was recorded since.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: starts the in-process agent the monitors record through, keeps it from reporting,
 * and hands out the values recorded since the last look.
 */
public class RecordedMetrics {
    /**
     * Shared by all tests in the JVM; take needs start to have run first.
     */
    private static IAgent agent;

    public static synchronized void start(File dir) throws Exception {
        if (agent == null) {
            File profile = new File(dir, "agent.profile");
            // Agent name MonitorTest, with its connection aimed at localhost port 1.
            Files.write(profile.toPath(), ("introscope.agent.agentName=MonitorTest\n"
                    + "introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost\n"
                    + "introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=1\n").getBytes("UTF-8"));
            System.setProperty("com.dorratra.introscope.agentProfile", profile.getPath());
            agent = AgentShim.getAgent();
            agent.debug_setRetrievingValues(true);
        }
        // Drains anything recorded before, so the first take after start begins clean.
        take();
    }

    /** Metric name to its latest value. */
    public static synchronized Map<String, String> take() {
        Map<String, String> values = new TreeMap<String, String>();
        long now = System.currentTimeMillis();
        Enumeration accumulators = agent.IAgent_getMetricRecordingAdministrator().getTimesliceMetricSnapshot(true).getAccumulators();
        while (accumulators.hasMoreElements()) {
            IDataAccumulator accumulator = (IDataAccumulator) accumulators.nextElement();
            // Harvesting also resets the gatherer.
            ATimeslicedValue[] recorded = accumulator.IDataAccumulator_getGatherer().IGatherer_harvestAndReset(now);
            if (recorded.length > 0) {
                // Only the last harvested value is kept; metrics with none are left out, and the
                // TreeMap sorts entries by metric name.
                values.put(accumulator.IDataAccumulator_getMetric().toString(), recorded[recorded.length - 1].getValueAsString());
            }
        }
        return values;
    }
}
