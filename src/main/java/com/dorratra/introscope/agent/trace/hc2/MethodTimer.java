/*
 * Times each traced call in wall-clock time into an integer average accumulator keyed by the
 * invocation's component name. Start stores the wall-clock start time before the superclass start
 * logic runs. doOnEndTrace reads the elapsed time as an int and passes it, with the start time and
 * the element's hash code, through the shared combining updater to the repository of the given
 * holder.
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

/**
 * Left non-final, unlike the finish counter and rate tracer, so it can be extended.
 */
public class MethodTimer 
	extends ASingleMetricTracerFactory 
{	
	private static final IUpdater kUpdater = UpdaterFactory.getCombiningUpdater();

	public MethodTimer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	
	public  void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		data.storeWallClockStartTime();
		super.ITracer_startTrace(tracerIndex, data);
	}
	

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder metricHolder) 
	{
		RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
		IRepository rep =  rf.safeGetIntegerAverageDataAccumulator(getComponentName(data), metricHolder);
		
		return rep;
	}
	
	
	protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh){}

	
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh)
	{
		// The cast requires the ending element to be an InvocationData. The elapsed value is read
		// as an int to match the integer average accumulator.
		int elapsed = ((InvocationData)data).getWallClockElapsedTimeAsInt();
		long startTime = data.getWallClockStartTime();
		int hashCode = data.hashCode();
		mh.getRepository().update(MethodTimer.kUpdater, elapsed, startTime , hashCode);
	}
}
