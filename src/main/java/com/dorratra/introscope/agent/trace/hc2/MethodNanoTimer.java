/*
 * Measures each traced call in nanoseconds into a long average accumulator keyed by the
 * invocation's component name. Start stamps the agent's nano clock before delegating to the
 * superclass. doOnEndTrace stamps the finish, reads the elapsed nanoseconds and passes them
 * through the shared combining updater to the repository of the given holder.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.util.properties.AttributeListing;

public class MethodNanoTimer extends ASingleMetricTracerFactory 
{
	private static final IUpdater kUpdater = UpdaterFactory.getCombiningUpdater();
	
	
	public MethodNanoTimer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	
	public  void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		data.setWallClockStartTimeNanos(getAgent().getNanoTime());
		super.ITracer_startTrace(tracerIndex, data);
	}
	

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) 
	{
		RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
		// A long accumulator holds durations above Integer.MAX_VALUE nanoseconds, which is about
		// 2.1 seconds.
		IRepository rep =  rf.safeGetLongAverageDataAccumulator(getComponentName(data), holder);
		
		return rep;
	}
	
	
	protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh){}

	
	protected void doOnEndTrace(int tracerIndex, IStackElement element, ISingleMetricHolder mh)
	{
		// The cast assumes every element ending here is an InvocationData; any other IStackElement
		// throws ClassCastException.
		InvocationData data = (InvocationData) element;
		// The finish stamp has to be set before the elapsed value is read.
		data.setWallClockFinishTimeNanos(getAgent().getNanoTime());
		long elapsed = data.getWallClockElapsedTimeNanos();
		mh.getRepository().update(MethodNanoTimer.kUpdater, elapsed, data.getWallClockStartTime(), data.hashCode());
	}

}
