package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Method invocation counter that also registers the invoked component on the blame stack.
 * <p>
 * Counters are updated from the MethodInvocationCounter class that is a super class of this blamed instrumentation.
 */
public final class BlamedMethodInvocationCounter extends MethodInvocationCounter
{

	/**
	 * @param agent
	 * @param parameters
	 * @param probeName
	 * @param sampleTracedObject
	 */
	public BlamedMethodInvocationCounter (IAgent agent, AttributeListing parameters, ProbeIdentification probeName, Object sampleTracedObject)
	{
		super (agent, parameters, probeName, sampleTracedObject);
	}

	/**
	 * Blame Instrumentation start trace override; Calls super and then adds invoked component to stack.
	 * 
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, InvocationData)
	 */
	public final void ITracer_startTrace (int fullTraceCount, InvocationData data)
	{
		ComponentTracer blamer = getComponentTracer ();
		// The stack is fetched with create set to true here, because start is where the stack may
		// not yet exist; finish and snapshot pass false.
		IBlameStack stack = data.getStack (blamer, true);
		
		// Super runs first so the invocation metric holder exists before its component is read and
		// pushed onto the blame stack.
		super.ITracer_startTrace (fullTraceCount, data);
		
		InvocationMetricHolder holder = getInvocationMetricHolder (data);
		blamer.addComponent (stack, holder.getComponent (), data);
	}

	/**
	 * Get BlameStackSnapshot; for BlamedMethodInvocationCounter, the blame data is stored in the stack snapshot.
	 * 
	 * @see com.dorratra.introscope.agent.trace.MethodInvocationCounter#getBlameStackSnapshot(InvocationData,
	 *      com.dorratra.introscope.agent.trace.MethodInvocationCounter.InvocationMetricHolder)
	 */
	protected BlameStackSnapshot getBlameStackSnapshot (InvocationData data, InvocationMetricHolder holder)
	{
		ComponentTracer blamer = getComponentTracer ();
		// Passes false so that taking a snapshot never creates a stack as a side effect.
		IBlameStack stack = data.getStack (blamer, false);
		return blamer.getSnapshot (stack, holder.getComponent ());
	}

	/**
	 * Blame Instrumentation finish trace override; Removes the invoked component from the stack then calls super
	 */
	public final void ITracer_finishTrace (int fullTraceCount, InvocationData data)
	{
		ComponentTracer blamer = getComponentTracer ();
		IBlameStack stack = data.getStack (blamer, false);

		InvocationMetricHolder holder = getInvocationMetricHolder (data);
		
		// Removal happens before super, the reverse of start, so push and pop stay nested around
		// the counter update.
		blamer.removeComponent (stack, holder.getComponent ());
		super.ITracer_finishTrace (fullTraceCount, data);
	}

}
