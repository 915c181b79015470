/*
 * A tracer whose only work is, at the start of each traced call, asking the invocation data to
 * submit itself for late cross-correlation notification. Finish does nothing, the factory reports
 * a reentrancy level of kNone, and it never reports itself shut off, so every traced call makes
 * that request.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class DelayedCrossCorrelationTracer extends ASingleInstanceTracerFactory {
  public DelayedCrossCorrelationTracer(IAgent agent,
                                       AttributeListing parameters,
                                       ProbeIdentification probe,
                                       Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    data.submitForLateCrossCorrelationNotification();
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {}

  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }

}
