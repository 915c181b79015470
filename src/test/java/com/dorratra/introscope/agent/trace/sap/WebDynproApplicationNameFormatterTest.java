/*
 * Checks that WebDynproApplicationNameFormatter fills the {wd_nf_wily_short} placeholder from the
 * first parameter of a traced call. The test gets an agent from a test profile and builds
 * invocation data for a probe with one Object parameter. It sets a Component whose deployable part
 * reports the short name "orders" as that parameter.
 */
package com.dorratra.introscope.agent.trace.sap;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;

import java.io.File;

import org.junit.Test;

public class WebDynproApplicationNameFormatterTest {

    public static class DeployableObjectPart {
        public String getShortName() {
            return "orders";
        }
    }

    /**
     * The method name is used exactly as spelled here; the expected "orders" in the result can
     * only come from the part it returns.
     */
    public static class Component {
        public DeployableObjectPart getApplicationDeployableObjecPart() {
            return new DeployableObjectPart();
        }
    }

    /** A name holding only the short-name placeholder gets the application's short name. */
    @Test
    public void fillsTheShortNamePlaceholder() throws Exception {
        // The profile property is set only when absent, so a profile chosen from outside the test
        // wins. The resource must be on the test class path as a plain file for toURI and File to
        // work.
        if (System.getProperty("com.dorratra.introscope.agentProfile") == null) {
            System.setProperty("com.dorratra.introscope.agentProfile", new File(getClass().getResource("/epagent/test.profile").toURI()).getPath());
        }
        IAgent agent = AgentShim.getAgent();
        String descriptor = "(Ljava/lang/Object;)V";
        InvocationData data = InvocationData.debug_createInvocationData(agent,
            new ProbeInformation(agent, new ProbeIdentification("App", "run", descriptor, "App"), new ITracerFactory[0]), null);
        // The parameter space is sized from the descriptor, which has one Object parameter, before
        // index 0 is set.
        data.allocateSpaceForParameters(new ClassFileMethodDescriptor(descriptor));
        data.IParameterizedMethodTracer_setParameter(0, new Component());
        // Only the placeholder is replaced; the text around it, "WebDynpro|" and ":Responses",
        // stays as given.
        assertEquals("WebDynpro|orders:Responses", new WebDynproApplicationNameFormatter(agent).INameFormatter_format("WebDynpro|{wd_nf_wily_short}:Responses", data));
    }
}
