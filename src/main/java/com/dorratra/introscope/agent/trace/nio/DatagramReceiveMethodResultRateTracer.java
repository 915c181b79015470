/*
 * Measures how many bytes DatagramChannel.receive(ByteBuffer) puts into its buffer on each call,
 * and adds them to a per-sender rate metric. ITracerFactory_allocateTracer checks that the call
 * has a DatagramChannel and a ByteBuffer argument, then hands out this same object as the tracer
 * for every call. Because of that, per-call state is kept in the InvocationData rather than in
 * fields. ITracer_startTrace must run before ITracer_finishTrace: it stores the buffer position
 * before the receive, and finishTrace subtracts it from the position after. The accumulator is
 * chosen only after the call, from the sender address that receive returns.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * Counts the total number of bytes received per instrumented EPA, by adding the number
 * of bytes received in a single invocation. Here the traced method is
 * "SocketAddress DatagramChannel.receive(ByteBuffer byteBuffer)". If there are multiple
 * receive invocations on the same invocationObject, the individual sums
 * are accumulated together.
 * This data accumulator is event based, and the data accumulator is
 * chosen by the remote address returned by each receive invocation.
 */
public final class DatagramReceiveMethodResultRateTracer extends
		ABundledTracerFactory implements ITracer {
	/**
	 * Fixed at construction from the kNone default and reported unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private final ReentrancyLevel fReentrancyLevel;
	
	public DatagramReceiveMethodResultRateTracer (
		IAgent agent, 
		AttributeListing attributeListing, 
		ProbeIdentification probeIdentification, 
		Object sampleTracedObject) {
		super (agent, attributeListing, probeIdentification, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
	}

	/**
	 * Turns an already formatted metric name into an integer rate accumulator; the InvocationData
	 * overload below calls it once a name exists.
	 */
	protected final IIntegerRateDataAccumulator createDataAccumulator (String metricName) {
		//	intrinsically thread safe
		return this.getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator (metricName);
	}	// createDataAccumulator			
		
/*******************************************************************************
 * BEGIN implement ITracerFactory...
 *******************************************************************************/
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}	// ITracerFactory_getReentrancyLevel
	
	public final boolean ITracerFactory_isShutoff () {
		// Always false, so this factory never reports itself as shut off.
		return false;
	}	// ITracerFactory_isShutoff
	
	public final ITracer ITracerFactory_allocateTracer (
		int tracerNumber, 
		InvocationData invocationData) {

		Object tracedObject = invocationData.getInvocationObject ();
			
		// A null return means this invocation is not traced at all; startTrace and finishTrace
		// then never see a bad parameter 0.
		if ((!(tracedObject instanceof DatagramChannel)) || !invocationData.hasInvocationParametersAvailable () || 
			!(invocationData.getInvocationParameterAsObject (0) instanceof ByteBuffer))
		{
			Assertion.wilyAssert ("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter of type ByteBuffer");
			return null;
		}
		
		// The one shared instance serves every invocation, which is why POSITION_BEFORE is stored
		// in the InvocationData and not in a field.
		return this;
	} 	// ITracerFactory_allocateTracer

	/**
	 * Nothing to release because allocate hands out this shared object rather than a new tracer.
	 */
	public final void ITracerFactory_releaseTracer (
		int tracerNumber, 
		ITracer tracer) {
	}	// ITracerFactory_releaseTracer
/*******************************************************************************
 * END implement ITracerFactory...
 *******************************************************************************/	
/*******************************************************************************
 * BEGIN implement ITracer...
 *******************************************************************************/

	private static final String POSITION_BEFORE = "position-before";
	
	public final void ITracer_startTrace (
		int nObjectIdentifier, 
		InvocationData id) {

		ByteBuffer bb = (ByteBuffer)id.getInvocationParameterAsObject (0);
		
		// Receive writes the datagram at the buffer's position and advances it, so this starting
		// position is what finishTrace subtracts to get the byte count.
		id.put (POSITION_BEFORE, bb.position());
	}	// ITracer_startTrace

	/**
	 * Returns null, so nothing is counted, when no method result is available, when receive
	 * returned null, when the sender is not required, or when no metric name can be formatted.
	 */
	protected final IIntegerRateDataAccumulator createDataAccumulator (InvocationData invocationData) {
		IIntegerRateDataAccumulator dataAccumulator = null;
		DatagramChannel dc = (DatagramChannel)invocationData.getInvocationObject ();
		if (invocationData.hasMethodResultAvailable()) {
			Object ret = invocationData.getInvocationReturnValueAsObject();
			// A non-blocking DatagramChannel.receive returns null when no datagram is waiting, so
			// there are no bytes to count.
			if (ret == null) {
				// Don't count anything, but no need to worry
			} else if (ret instanceof InetSocketAddress){
				InetSocketAddress addr = (InetSocketAddress)ret;
				// Whether to count is decided per channel and sender address, so one channel can
				// feed metrics for some senders and not others.
				if (DatagramChannelMap.isRequired(dc, addr, this.getAgent())) {
					// formatParameterizedName may yield null, and then no accumulator is created.
					String metricNameWithPath = formatParameterizedName (invocationData);
					if (metricNameWithPath != null) {
						dataAccumulator = createDataAccumulator (metricNameWithPath);
					}
				}
			} else {
				Assertion.wilyAssert("Instrumentation error: instrumented method return value is not an InetSocketAddress");
			}
		}
		return dataAccumulator;
	}
	
	public final void ITracer_finishTrace (
		int nObjectIdentifier, 
		InvocationData invocationData) {

		IIntegerRateDataAccumulator dataAccumulator = createDataAccumulator (invocationData);

		// A shut-off accumulator is skipped, so no bytes are added to it.
		if (dataAccumulator != null && !dataAccumulator.IDataAccumulator_isShutOff()) {
			ByteBuffer bb = (ByteBuffer)invocationData.getInvocationParameterAsObject (0);
			Integer posBefore = (Integer)invocationData.get (POSITION_BEFORE);
			// Null here means startTrace did not store a position for this invocation.
			if (posBefore != null) {
				// Example: position 10 before the call and 138 after gives 128 bytes added as one
				// batch.
				int byteCount = bb.position() - posBefore.intValue();
				dataAccumulator.IIntegerRateDataAccumulator_addBatchIncidents (byteCount);
			} else {
				Assertion.wilyAssert("Instrumentation error: property " + POSITION_BEFORE + " missing");
			}
		}
	}	// ITracer_finishTrace
/*******************************************************************************
 * END implement ITracer...
 *******************************************************************************/	
}
