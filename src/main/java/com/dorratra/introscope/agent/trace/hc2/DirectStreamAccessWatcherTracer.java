/*
 * Records the request URIs of HTTP POST calls that reach a traced method, adding each to the
 * vetoed POST URIs of an IBizDefSupportBean. That support object is loaded once for all instances
 * and kept in a static volatile field. Start-of-trace reads the current servlet request details
 * from the transaction cache, and finish does nothing.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class DirectStreamAccessWatcherTracer extends ASingleInstanceTracerFactory {
  private static final Object kLock = new Object();
  private static final Module kModule = new Module("DirectStreamAccessWatcherTracer");
  private static volatile IBizDefSupportBean fBizDefSupport;

  public DirectStreamAccessWatcherTracer(IAgent agent,
                                         AttributeListing parameters,
                                         ProbeIdentification probe,
                                         Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    // Double-checked locking: the volatile field lets later constructors skip the lock once the
    // support is loaded, and the second check inside the lock stops two racing constructors from
    // loading it twice.
    if (fBizDefSupport == null) {
      synchronized (kLock) {
        if (fBizDefSupport == null) {
          fBizDefSupport = (IBizDefSupportBean) agent.IAgent_getTracerAdministrator().loadTraceSupport(
                                                                                                       "com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory",
                                                                                                       "").getTraceSupportInstance();
        }
      }
    }
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    // If the support object was never set, the tracer records nothing.
    if (fBizDefSupport == null) {
      return;
    }

    InvocationData.ServletSupportClass support = VirtualStack.getTransactionCache().getServletSupport();
    if (support != null) {
      HttpServletTracer.HttpServletLazyMap map = (HttpServletTracer.HttpServletLazyMap) support.servletParametersMap;
      String httpMethod = (String) (map.getMethod());
      // The comparison is exact and case-sensitive, so any method other than "POST", including
      // "post", is skipped.
      if (httpMethod == null || !httpMethod.equals("POST")) {
        return;
      }

      Object servletURI = map.getRequestURI();
      // The debug line is written only when addVetoedPostURI returns true.
      if (fBizDefSupport.addVetoedPostURI(servletURI)) {
        getAgent().IAgent_getModuleFeedback().debug(
                                                    kModule,
                                                    "Successfully added " + servletURI
                                                        + " to vetoed URI for post parameter computation in biz org matching");
      }

    }

  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {}

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }


}
