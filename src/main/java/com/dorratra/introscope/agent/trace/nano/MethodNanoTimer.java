/*
 * Records the wall-clock time of each traced invocation, in nanoseconds, as a long average metric.
 * It reads System.nanoTime at start and at finish and keeps both values on the InvocationData,
 * which computes the elapsed value. The blame stack is entered at start and left at finish.
 */
package com.dorratra.introscope.agent.trace.nano;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public class MethodNanoTimer extends ASingleMetricTracerFactory {

	public MethodNanoTimer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(
				formattedMetricName);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Always overwrites any start time already on the data, unlike the CPU timer, which keeps
		// an existing one.
		data.setWallClockStartTimeNanos(System.nanoTime());
		addToBlameStackIfEnabled(data);

	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		/*
		 * Take the blame stack snapshot before computing the finish time.
		 */
		BlameStackSnapshot snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot (data);

		ILongAverageDataAccumulator average = (ILongAverageDataAccumulator)getDataAccumulator(data);
		// When the accumulator is shut off, no finish time is taken and nothing is recorded,
		// although the start time stays on the data.
		if (average.IDataAccumulator_isShutOff() == false) {
			data.setWallClockFinishTimeNanos(System.nanoTime());
			long elapsed = data.getWallClockElapsedTimeNanos();
			average.ILongAggregatingDataAccumulator_recordDataPoint(elapsed, snapshot);
		}
	}

}
