/*
 * Records how much CPU time the current thread spends in each traced invocation, in nanoseconds,
 * and feeds it to a long average metric. The first constructor probes the platform ThreadMXBean
 * once for the whole class. startTrace stores the thread's CPU time on the InvocationData, and
 * finishTrace reads it back, takes or reuses a finish time, and records the difference together
 * with the blame stack snapshot. If the bean is missing, unsupported or disabled, no CPU time is
 * recorded, but blame stack entry and exit still happen.
 */
package com.dorratra.introscope.agent.trace.nano;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class MethodNanoCPUTimer extends ASingleMetricTracerFactory {

	/**
	 * Synchronized so that concurrent constructors do not probe the bean twice. fIsLoaded is set
	 * even after a failure, so the probe is not retried. fThreadBean stays null unless thread CPU
	 * time is both supported and enabled; every other outcome is only logged.
	 */
	private static synchronized void loadThreadMXBean(IAgent agent) {
		if (!fIsLoaded) {
			IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
			try {
				ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
				if (threadBean != null) {
					if (threadBean.isThreadCpuTimeSupported()) {
						if (threadBean.isThreadCpuTimeEnabled()) {
							fThreadBean = threadBean;
						}
						else {
							feedback.debug("ThreadMXBean.isThreadCpuTimeEnabled returned false");
						}
					}
					else {
						feedback.debug("ThreadMXBean.isThreadCpuTimeSupported returned false");
					}
				}
				else {
					feedback.debug("Null ThreadMXBean returned from the ManagementFactory");
				}
			}
			catch (Throwable t) {
				feedback.error("Unable to load ManagementFactory", t);
			}

			fIsLoaded = true;
		}
	}

	/**
	 * Read and written only inside the synchronized loader, so the bean is probed at most once per
	 * class loading.
	 */
	private static boolean			fIsLoaded	= false;
	/**
	 * Shared by every instance; null turns CPU timing off for all tracers of this class.
	 */
	private static ThreadMXBean	fThreadBean;

	public MethodNanoCPUTimer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		loadThreadMXBean(agent);
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(
				formattedMetricName);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Copied to a local so that the null check and the call use the same reference.
		ThreadMXBean threadBean = fThreadBean;
		if (threadBean != null) {
			// A negative value means no start time has been taken; an existing non-negative start
			// time is kept rather than overwritten.
			if (data.getCPUStartTimeNanos() < 0) {
				data.setCPUStartTimeNanos(threadBean.getCurrentThreadCpuTime());
			}
		}

		addToBlameStackIfEnabled(data);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		/*
		 * Take the blame stack snapshot before computing the finish time.
		 */
		BlameStackSnapshot snapshot = removeFromBlameStackIfEnabledAndReturnSnapshot (data);

		ThreadMXBean threadBean = fThreadBean;
		if (threadBean != null) {
			long startTime = data.getCPUStartTimeNanos();
			// A negative start time means none was taken, so no data point is recorded for this
			// invocation.
			if (startTime >= 0) {
				long endTime = data.getCPUFinishTimeNanos();
				// A finish time already on the data is reused rather than read again from the
				// bean.
				if (endTime < 0) {
					/*
					 * No finish time recorded yet; take it from the thread bean and keep it on the invocation data.
					 */
					endTime = threadBean.getCurrentThreadCpuTime();
					data.setCPUFinishTimeNanos(endTime);
				}

				// The cast relies on the accumulator being the long average kind that
				// createDataAccumulator builds.
				ILongAverageDataAccumulator average = (ILongAverageDataAccumulator)getDataAccumulator(data);
				if (average.IDataAccumulator_isShutOff() == false) {
					average.ILongAggregatingDataAccumulator_recordDataPoint(
							elapsedTime(startTime, endTime), snapshot);
				}
			}
		}
	}

	/**
	 * Clamps to zero when the finish is not after the start: start 500 and finish 1200 give 700,
	 * while start 1200 and finish 1200 give 0.
	 */
	private long elapsedTime(long start, long finish) {
		return finish > start ? finish - start : 0;
	}

}
