/*
 * Tests the public DataRecorderFactory against a live agent obtained through AgentShim. A recorded
 * value lands in the agent's metric store, a name reused with another type is refused, and
 * per-interval recorders accept data while the agent is forced unavailable. Both tests first call
 * agent(), which points the agent profile system property at a test profile and turns on value
 * retrieval.
 */
package com.dorratra.introscope.agent.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.io.File;

import org.junit.Test;

/**
 * The public recorder API as the monitors call it: recorders backed by the running agent, a type
 * clash, and recorders that do nothing while no agent is available.
 */
public class DataRecorderFactoryTest {

    @Test
    public void recordsThroughTheAgent() throws Exception {
        IAgent agent = agent();
        DataRecorderFactory.createIntCounterDataRecorder("Test|Api:Count").recordCurrentValue(7);
        // Reads back the current values the agent holds for the metric and checks the first one.
        assertEquals("7", agent.debug_retrieveCurrentValues(AgentMetric.lookupUniqueNameAgentMetric("Test|Api:Count"))[0].getValueAsString());
        try {
            // The name is already taken by an int counter, so asking for a long average under the
            // same name must throw.
            DataRecorderFactory.createLongAverageDataRecorder("Test|Api:Count");
            fail();
        } catch (MetricNameAlreadyInUseException expected) {
        }
    }

    @Test
    public void perIntervalCountersWorkWithoutAnAgent() throws Exception {
        agent();
        // This flag is shared agent state, so the finally block restores it for the tests that
        // follow.
        AgentShim.getAgentShim().debug_forceAgentNotAvailable(true);
        try {
            DataRecorderFactory.createPerIntervalCounterDataRecorder("Test|Api:Incidents").recordIncident();
            // The second factory, in the epagent package, picks the recorder by its type name.
            com.dorratra.introscope.epagent.api.DataRecorderFactory.createDataRecorderForType("PerIntervalCounter", "Test|Api:Incidents").recordValue("1");
        } finally {
            AgentShim.getAgentShim().debug_forceAgentNotAvailable(false);
        }
    }

    static IAgent agent() throws Exception {
        // Set only when absent, so a profile given on the command line wins and repeated calls
        // keep the first profile.
        if (System.getProperty("com.dorratra.introscope.agentProfile") == null) {
            System.setProperty("com.dorratra.introscope.agentProfile", new File(DataRecorderFactoryTest.class.getResource("/epagent/test.profile").toURI()).getPath());
        }
        IAgent agent = AgentShim.getAgent();
        // Lets debug_retrieveCurrentValues return data; the first test depends on it.
        agent.debug_setRetrievingValues(true);
        return agent;
    }
}
