/*
 * Counts, per interval, the traced invocations that pass the result filter. At start it records
 * the wall-clock start time on the invocation data and then runs the superclass start logic. At
 * end it adds one to a long interval counter repository looked up by the invocation's component
 * name, passing along that start time and the data's hash code.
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

public class PerIntervalCounter extends ASingleMetricTracerFactory {

    /**
     * One updater is shared by every instance and used for each end-of-trace update.
     */
    private static final IUpdater kUpdater = UpdaterFactory.getIncreasingUpdater();
    
    public PerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace( int tracerIndex, InvocationData data) {
        // This is stored before the superclass runs, so doOnEndTrace can read the start time
        // later.
        data.storeWallClockStartTime();
        super.ITracer_startTrace( tracerIndex, data);
    }

    protected IRepository getRepository( InvocationData data, ISharedMetricHolder holder) {
        // A new RepositoryFactory is built on each call from the agent's data accumulator factory
        // and the fHighConcurrency flag inherited from the superclass.
        RepositoryFactory rf = new RepositoryFactory(getAgent().IAgent_getDataAccumulatorFactory(),fHighConcurrency);
        IRepository rep = rf.safeGetLongIntervalCounterDataAccumulator(getComponentName(data),holder);
        return rep;
    }


    protected void doOnStartTrace( int tracerIndex, IStackElement data, ASingleMetricTracerFactory.ISingleMetricHolder mh) {
    }
    protected void doOnEndTrace( int tracerIndex, IStackElement data, ASingleMetricTracerFactory.ISingleMetricHolder mh) {
        // Invocations rejected by the result filter are not counted; the cast requires the stack
        // element to be an InvocationData.
        if(invocationPassesResultFilter(( InvocationData) data)) {
            long startTime = data.getWallClockStartTime();
            int hashCode = data.hashCode();
            mh.getRepository().update(kUpdater, 1l,startTime,hashCode);
        }
    }
}
