/*
 * Hooks a servlet's init call. Construction registers an inner reporter with the agent's common
 * heartbeat at a period of 30000, and each start of the traced call inspects the ServletConfig
 * argument through the servlet wrapper classes. Level kNone makes startTrace run on every
 * invocation, nested ones included, and finishTrace does nothing.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.servlet.ServletConfigWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletContextWrapper;
import com.dorratra.introscope.agent.trace.servlet.ServletObjectFactory;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracer which is attached to the Servlet init() call 
 */
public final class ServletInitTracer extends ASingleInstanceTracerFactory {
    static final String kServletConfigInterfaceName = "javax.servlet.ServletConfig"; //$NON-NLS-1$
    
    /**
     * Passed to addBehavior as the reporter's period.
     */
    private static final int kReportingFrequency = 30000;

    private ServletReporter fServletReporter = new ServletReporter();

    public ServletInitTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracedObject) {
        super(agent, parameters, probeIdentification, tracedObject);   
        // tell the common heartbeat to run our task
        agent.IAgent_getCommonHeartbeat().addBehavior(fServletReporter, "Servlet Reporter", true, kReportingFrequency, false); //$NON-NLS-1$
    }

    protected final IDataAccumulator createDataAccumulator(String metricName) {
        // Each metric of this tracer uses an accumulator that takes string values and records
        // every event.
        return getDataAccumulatorFactory().safeGetStringEveryEventDataAccumulator(metricName);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public void ITracer_startTrace(int index, InvocationData invocationData) {
        if (fServletReporter != null) {
            try {
                // Parameter 0 of init is the ServletConfig; the factory is chosen from that
                // object, and that factory then wraps the same object.
                ServletObjectFactory servletObjectFactory = ServletObjectFactory.getServletObjectFactory(invocationData.getInvocationParameterAsObject(0));

                // get the config and context wrappers for the servlet config argument
                ServletConfigWrapper servletConfig = servletObjectFactory.getServletConfigWrapper(invocationData.getInvocationParameterAsObject(0));
                // The context is reached through the config wrapper, so both wrappers come from
                // the one argument.
                ServletContextWrapper servletctx = servletConfig.getServletContext();

                // query information about the servlet
                servletctx.getServletContextName();
                servletConfig.getServletName();
                servletctx.getRealPath("/");
            }
            catch (Exception e) {
                // Any Exception from choosing the factory, wrapping, or the queries goes to
                // AgentShim.handleError and is not rethrown out of startTrace.
                AgentShim.handleError("Error starting tracer", e); //$NON-NLS-1$
            }
        }
    }

    public void ITracer_finishTrace(int index, InvocationData invocationData) {
        // We are just interested in the startTrace of the init call
    }

    private class ServletReporter implements ITimestampedRunnable {

        Set fServlets = new HashSet();
            
        /**
         * Called by the common heartbeat once per period with a timestamp.
         */
        public void ITimestampedRunnable_execute(long nowInMillis) {
        }
    }

}
