/*
 * Counts finishes of a traced method into an integer rate accumulator keyed by the invocation's
 * component name. Each end adds 1 through the shared increasing updater, passing the element's
 * wall-clock start time and hash code. Start only delegates to the superclass and does no per-call
 * work here.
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

public final class MethodRateTracer 
	extends ASingleMetricTracerFactory 
{
	/**
	 * The timers and the finish counter use the combining updater; this tracer uses the increasing
	 * updater, obtained once for all instances.
	 */
	private static final IUpdater kUpdater = UpdaterFactory.getIncreasingUpdater();

	public MethodRateTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	
	public  void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		super.ITracer_startTrace(tracerIndex, data);
	}
	

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) 
	{
		RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
		IRepository rep =  rf.safeGetIntegerRateDataAccumulator(getComponentName(data), holder);		
		
		return rep;
	}
	
	
	protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh){}
	
	
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh)
	{
		long startTime = data.getWallClockStartTime();
		int hashCode = data.hashCode();
		// The increment is fixed at 1L, so five finished calls make five updates of 1.
		mh.getRepository().update(MethodRateTracer.kUpdater, 1L, startTime , hashCode);
	}

}
