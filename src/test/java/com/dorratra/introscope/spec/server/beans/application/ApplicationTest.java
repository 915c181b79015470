package com.dorratra.introscope.spec.server.beans.application;

import static org.junit.Assert.assertSame;

import com.dorratra.introscope.spec.metric.AgentName;

import org.junit.Test;

public class ApplicationTest {

    /** An agent application added for an agent is found again by that agent's name. */
    @Test
    public void findsTheAgentApplicationAddedForAnAgent() throws Exception {
        AgentName agent = AgentName.getAgentName("SuperDomain|host|process|agent");
        AgentApplication added = new AgentApplication(agent, "shop", "/shop", "");
        Application application = new Application("shop");
        application.addAgentApplication(added);
        assertSame(added, application.getAgentApplication(agent));
    }
}
