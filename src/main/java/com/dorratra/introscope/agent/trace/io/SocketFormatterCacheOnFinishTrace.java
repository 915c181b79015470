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
public class SocketFormatterCacheOnFinishTrace extends SocketFormatterCache {
 
  /***************************************************************************
   * Constructor
   * 
   * @param agent
   * @param parameters
   * @param probe
   * @param sampleTracedObject
   * 
   **************************************************************************/
  public SocketFormatterCacheOnFinishTrace(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  protected final int getMetricPosition() {
    // Differs from the allocate variant, which uses position 0.
    return 1;
  }
  
  /***************************************************************************
   * 
   * @param level
   * @param data
   * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
   * 
   **************************************************************************/
  public final void ITracer_finishTrace(int level, InvocationData data) {
    // Caching waits until the call returns, so a socket that was just connected or accepted has
    // its addresses.
    executeCache(data);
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
    // caching happens when the trace finishes
    return this;
  }

  /***************************************************************************
   * @param data
   **************************************************************************/
  private void executeCache(InvocationData data) {
    Object invocationObject = data.getInvocationObject();
    if (invocationObject instanceof Socket) {
      Socket socket = (Socket) invocationObject;
      // A socket neither bound nor connected has no address to name it by, so it is left
      // unreported.
      if( !socket.isBound() && !socket.isConnected()) {
        // Must not format to avoid reporting relative string
        data.setSocketRequired(false);
        data.setHasSocketResource(false);
        return;
      }
      // We may have something to cache
      allocateTracerAndCache(data, invocationObject, socket);
    } else {
      // May have a socket to cache
      Object resultObject = data.getInvocationReturnValueAsObject();
      // A null return value means there is no socket to cache; data keeps its flags unchanged.
      if (resultObject == null) {
        // this can happen when exceptions are thrown
        // and a traced object is already closed
        // doesn't make sense to cache further errors
        return;
      }
      // Assumes a non-Socket target returns a Socket, such as an accept call; any other return
      // type throws ClassCastException.
      Socket socket = (Socket) resultObject;

      // cache info
      allocateTracerAndCache(data, invocationObject, socket);
    }
  }
}
