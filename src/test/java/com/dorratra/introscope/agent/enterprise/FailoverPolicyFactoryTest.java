/*
 * Builds a failover policy from an agent profile of enterprise-manager connection properties and
 * checks which host and port it hands out in turn. policyFor wires a FailoverPolicyFactory with a
 * string localizer and a feedback channel printing to standard output, then asks it for the
 * Isengard policy. next renders each server the policy returns as "host:port", or null when it
 * returns none. Each test builds its own profile and policy, so the tests share no state.
 */
package com.dorratra.introscope.agent.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import org.junit.Test;

public class FailoverPolicyFactoryTest {
    /**
     * Every key the factory is given here starts with this prefix, followed by e.g.
     * "connectionorder" or "transport.tcp.host.first".
     */
    private static final String kPrefix = "introscope.agent.enterprisemanager.";

    private static IServerFailoverPolicy policyFor(IndexedProperties profile) throws Exception {
        // One channel, tagged "test" at ERROR level, serves both the localizer and the factory.
        IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.ERROR);
        return new FailoverPolicyFactory(profile, new MultipleResourceBundleStringLocalizer(feedback,
                FailoverPolicyFactoryTest.class.getClassLoader(), new String[0], false), feedback).getIsengardFailoverPolicy();
    }

    private static String next(IServerFailoverPolicy policy) {
        ServerInstanceLocator server = policy.getNextFailoverServer();
        // A null locator marks the end of the current cycle; it is passed through as null so the
        // tests can assert it.
        return server == null ? null : server.getHostName() + ':' + server.getPort();
    }

    /**
     * The servers of the connection order are tried in that order; after the last one a cycle ends
     * with a pause, and the next cycle starts again at the first.
     */
    @Test
    public void triesTheConnectionOrderInTurn() throws Exception {
        IndexedProperties profile = new IndexedProperties();
        // "second" is listed before "first", so expecting beta before alpha shows the policy
        // follows this list and not the suffix or key order.
        profile.setProperty(kPrefix + "connectionorder", "second, first");
        profile.setProperty(kPrefix + "transport.tcp.host.first", "alpha");
        profile.setProperty(kPrefix + "transport.tcp.port.first", "5101");
        profile.setProperty(kPrefix + "transport.tcp.host.second", "beta");
        profile.setProperty(kPrefix + "transport.tcp.port.second", "5102");
        IServerFailoverPolicy policy = policyFor(profile);

        assertEquals("beta:5102", next(policy));
        assertEquals("alpha:5101", next(policy));
        // After the last listed server a null ends the cycle; a cycle count of 1 and a 10000 ms
        // pause are expected right after it.
        assertNull(next(policy));
        assertEquals(1, policy.getCycleCount());
        assertEquals(10000L, policy.getPauseForConnectionInMillis());
        // After the reset the next call is expected to start over at the first entry of the
        // connection order.
        policy.resetFailoverCounters();
        assertEquals("beta:5102", next(policy));
    }

    /** Without a connection order the unsuffixed host and port keys name the one server. */
    @Test
    public void withoutConnectionOrderUsesThePlainKeys() throws Exception {
        IndexedProperties profile = new IndexedProperties();
        // Keys without a ".name" suffix are the ones read when no connectionorder key is set.
        profile.setProperty(kPrefix + "transport.tcp.host", "gamma");
        profile.setProperty(kPrefix + "transport.tcp.port", "5103");
        IServerFailoverPolicy policy = policyFor(profile);

        assertEquals("gamma:5103", next(policy));
        // With a single server the first call already uses up the cycle, so the second returns
        // null.
        assertNull(next(policy));
    }
}
