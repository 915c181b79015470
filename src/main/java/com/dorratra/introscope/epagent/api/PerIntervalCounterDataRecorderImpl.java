/*
 * Forwards incident counts to the interval counter accumulator given at construction, casting the
 * superclass's stored accumulator back on each call. Single and batch incidents are dropped while
 * isShutoff() reports true. Text is parsed as an int and routed through the batch path, so it gets
 * the same validation.
 */
package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

/**
 * Implementation class of the PerIntervalCounterDataRecorder. Essentially just a wrapper
 * around a ILongIntervalCounterDataAccumulator
 *
 */
final class PerIntervalCounterDataRecorderImpl extends ADataRecorderImpl implements
		PerIntervalCounterDataRecorder {
	
	private static final String KNumberOfIncidentMustBePositiveMessage = "Number of incidents must be positive";

	PerIntervalCounterDataRecorderImpl(
			ILongIntervalCounterDataAccumulator backingAccumulator,
			MetricRecordingAdministrator metricRecordingAdministrator) {
		
		super(backingAccumulator, metricRecordingAdministrator);
	}

	private ILongIntervalCounterDataAccumulator getIntervalCounterDataAccumulator() {
		return ((ILongIntervalCounterDataAccumulator)getBackingDataAccumulator());
	}

	public void recordIncident() {
		if (!isShutoff()) {
			getIntervalCounterDataAccumulator().ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
	}
	
	public void recordMultipleIncidents(int numIncidents) throws IllegalValueException {
		// A negative count throws before shutoff is consulted, even when recording is off; zero is
		// accepted.
		if (numIncidents < 0) {
			throw new IllegalValueException(KNumberOfIncidentMustBePositiveMessage);
		}
		
		if (!isShutoff()) {
			getIntervalCounterDataAccumulator().ILongIntervalCounterDataAccumulator_addBatchIncidents(numIncidents);
		}	
	}
	
	public void recordValue(String s) throws IllegalValueException {
		// Parsing is as an int, so an input such as "2147483648" overflows, fails to parse and
		// becomes an IllegalValueException.
		try {
			recordMultipleIncidents(Integer.parseInt(s));
		} catch (NumberFormatException nfe) {
			throw new IllegalValueException(nfe.getMessage());
		}
	}

}
