/*
 * Adds a configured delta to an integer fluctuating counter, named by the invocation's component
 * name, each time a traced method finishes. Start stores the wall-clock start time before the
 * superclass start logic runs. doOnEndTrace applies the delta through the shared combining updater
 * on the repository of the holder it is given, passing that start time and the element's hash
 * code.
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
import com.dorratra.wilyassert.Assertion;

public final class MethodFinishCounter 
	extends ASingleMetricTracerFactory 
{
	private final int fDelta;
	
	private static final IUpdater kUpdater = UpdaterFactory.getCombiningUpdater();

	public MethodFinishCounter(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);

		// Read once per tracer from the "delta" parameter, default 0. With delta 2, every finish
		// passes 2 to update; with no parameter, each update carries 0.
		fDelta = getIntegerParameter("delta", 0);
	}
	

	private final int getDelta()
	{
		return fDelta;
	}
	
	
	public final void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{
		data.storeWallClockStartTime();
		super.ITracer_startTrace(tracerIndex, data);
	}
	
	
	protected IRepository getRepository(InvocationData data, ISharedMetricHolder holder) 
	{
		// A new factory is built on each call from the agent's accumulator factory and the
		// inherited fHighConcurrency setting.
		RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(), fHighConcurrency);
		IRepository rep =  rf.safeGetIntegerFluctuatingCounterDataAccumulator(getComponentName(data), holder);
		
		return rep;
	}
	
	
	protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder holder){}

	
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh)
	{
		long startTime = data.getWallClockStartTime();
		int hashCode = data.hashCode();
		mh.getRepository().update(MethodFinishCounter.kUpdater, getDelta(), startTime , hashCode);
	}

}
