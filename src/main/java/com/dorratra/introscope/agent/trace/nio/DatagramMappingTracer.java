/*
 * When a DatagramChannel method receives an InetSocketAddress argument, records a client entry in
 * DatagramChannelMap that maps this address to itself under the probe's name parameter. All of the
 * work happens in allocation: it returns itself, and its start, finish and release methods do
 * nothing, so it records mappings but measures nothing.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramMappingTracer
  extends ABundledTracerFactory
  implements ITracer
{
  private static final String kAddressParameterIndexKey = "addressparameterindex";
  /**
   * Computed from the probe parameters with kNone as the default.
   */
  private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
  /**
   * Zero-based index of the argument that holds the address, 0 when the parameter is absent; for
   * example addressparameterindex=1 selects the second argument.
   */
  private final int addressParamIndex = getIntegerParameter("addressparameterindex", 0);
  
  public DatagramMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return this.fReentrancyLevel;
  }
  
  public final boolean ITracerFactory_isShutoff()
  {
    // Never shut off, so mappings keep being recorded whatever the configuration says.
    return false;
  }
  
  public final ITracer ITracerFactory_allocateTracer(int proxiedTracerID, InvocationData invocationData)
  {
	Object invocationObject = invocationData.getInvocationObject();
    // The instanceof test on the argument also rejects a null address, so put never receives a
    // null mapped address from here.
    if ((invocationObject instanceof DatagramChannel) && invocationData.hasInvocationParametersAvailable() && (invocationData.getInvocationParameterAsObject(this.addressParamIndex) instanceof InetSocketAddress))
    {
      DatagramChannel channel = (DatagramChannel)invocationData.getInvocationObject();
      InetSocketAddress mappedAddr = (InetSocketAddress)invocationData.getInvocationParameterAsObject(this.addressParamIndex);
      
      // The address serves as both key and value and is flagged as client, so later lookups for
      // this peer use the client host and port filters. A second call for the same channel and
      // address changes nothing.
      DatagramChannelMap.put(channel, mappedAddr, getNameParameter(), mappedAddr, true);

      return this;
    }
    // Reached when the object is not a channel, no parameters are available, or the selected
    // argument is not an InetSocketAddress.
    Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter " + this.addressParamIndex + " of type InetSocketAddress");
    
    return null;
  }
  
  public final void ITracerFactory_releaseTracer(int proxiedTracerID, ITracer tracer) {}
  
  public final void ITracer_startTrace(int proxiedTracerID, InvocationData invocationData) {}
  
  public final void ITracer_finishTrace(int proxiedTracerID, InvocationData invocationData) {}
}
