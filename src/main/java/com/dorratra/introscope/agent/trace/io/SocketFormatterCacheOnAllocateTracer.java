package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.Socket;

/**
 * For Metrics that become <Resource Name>:<metric qualifier>
 * 
 */
public class SocketFormatterCacheOnAllocateTracer extends SocketFormatterCache {

  /***************************************************************************
   * Constructor
   * 
   * @param agent
   * @param parameters
   * @param probe
   * @param sampleTracedObject
   * 
   **************************************************************************/
  public SocketFormatterCacheOnAllocateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  protected final int getMetricPosition() {
    // Metric position passed to quickFormat; this variant formats at allocate time.
    return 0;
  }
  
  /***************************************************************************
   * 
   * @param level
   * @param data
   * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
   * 
   **************************************************************************/
  public final void ITracer_finishTrace(int level, InvocationData data) {

  }

  /***************************************************************************
   * 
   * @param level
   * @param data
   * @return
   * 
   * @see com.dorratra.introscope.agent.trace.ITracerFactory#allocateTracer(int,
   *      com.dorratra.introscope.agent.trace.InvocationData)
   * 
   **************************************************************************/
  public final ITracer ITracerFactory_allocateTracer(int level, InvocationData data) {
    // we now must format the metrics
    // and store the socket's inner Stream
    // with the data so that if the it
    // is returned by the method, we will
    // have all the prerequisite info
    executeCache(data);
    // The same instance is returned for every call, so nothing is released afterwards.
    return this;
  }

  /***************************************************************************
   * @param data
   **************************************************************************/
  private final void executeCache(InvocationData data) {
    // Only a Socket invocation target is cached here; any other target is skipped.
    Object invocationObject = data.getInvocationObject();
    if (invocationObject instanceof Socket) {
      Socket socket = (Socket) invocationObject;
      allocateTracerAndCache(data, invocationObject, socket);
    } 
  }
}
