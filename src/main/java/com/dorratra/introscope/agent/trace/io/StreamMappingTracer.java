/*
 * Records which Socket produced each stream object that a traced socket method returns, by putting
 * the pair into StreamMap when the call ends normally. One instance acts as both factory and
 * tracer. ITracerFactory_allocateTracer checks that the traced object is a Socket and returns
 * this, startTrace and releaseTracer do nothing, and finishTrace does the mapping. StreamMap can
 * then resolve the host, port and resource name for that stream later.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.Socket;

/**
 * Tracer associating new or used streams to an owning socket.
 * 
 * 
 */
public final class StreamMappingTracer extends ABundledTracerFactory implements ITracer{

	/**
	 * Passes kNone to the inherited calculateReentrancyLevel once, during construction.
	 * ITracerFactory_getReentrancyLevel returns this stored value.
	 */
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

	//==============================================================================================================
	public StreamMappingTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification,
			Object sampleTracedObject) 
	//==============================================================================================================
	{
		// Only forwards to the bundled factory base. This class keeps no other per-instance state
		// apart from the reentrancy level.
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	
	/** return this tracer; asserts if the traced object is not a Socket.
	 * 
	 */
	// ==============================================================================================================
	public final ITracer ITracerFactory_allocateTracer(int 		tracerIndex, 
			InvocationData 	invoker) 
	// ==============================================================================================================
	{		
		// The instrumented receiver is the object whose method returns the stream, and it is
		// checked here before any mapping happens.
		Object invocationObject = invoker.getInvocationObject();

		if (!(invocationObject instanceof Socket)) 
		{
			// A non-Socket receiver only raises an assertion. Allocation continues, and this is
			// still returned.
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a Socket");
		} 
		
		// One shared tracer instance serves every invocation, because finishTrace reads everything
		// it needs from the InvocationData.
		return this;
	} // end of ITracerFactory_allocateTracer(int, InvocationData)
	
	
	//==============================================================================================================
	public final void ITracer_startTrace(int 		tracerIndex, 
			InvocationData 	invoker)
	//==============================================================================================================
	{
	} // end of ITracer_startTrace(int, InvocationData)
	

	//==============================================================================================================
	public final void ITracer_finishTrace(int 		tracerIndex, 
			InvocationData 	invoker) 
	//==============================================================================================================
	{
		// A call that threw has no returned stream to map, so it is skipped. Otherwise the return
		// value becomes the key and the receiver Socket the value. StreamMap holds that Socket
		// through a WeakReference, so this mapping does not keep it alive.
		if (!invoker.hasInvocationThrownException()) 
		{
			// We can do this operation as the mapping is loosely coupled outside of the socket
			// over the lifetime of the object.
			StreamMap.put(invoker.getInvocationReturnValueAsObject(),(Socket)invoker.getInvocationObject());
		} 
	} // end of ITracer_finishTrace(int, InvocationData)

	
	/**
	 * No release processing required
	 */
	//==============================================================================================================
	public final void ITracerFactory_releaseTracer(int 		tracerIndex, 
			ITracer	tracerToRelease)
	//==============================================================================================================
	{
	} // end of ITracerFactory_releaseTracer(int, ITracer)

	
	//==============================================================================================================
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	//==============================================================================================================
	{
		return fReentrancyLevel;
	} // end of ITracerFactory_getReentrancyLevel()
	
	
	//==============================================================================================================
	public final boolean ITracerFactory_isShutoff()
	//==============================================================================================================
	{
		// Fixed at false, so stream mapping is never switched off through this factory.
		return false;
	} // end of ITracerFactory_isShutoff()

}
