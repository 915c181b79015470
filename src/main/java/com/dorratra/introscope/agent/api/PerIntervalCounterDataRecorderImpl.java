/*
 * Counts incidents per interval by forwarding them to a long interval counter accumulator kept by
 * ADataRecorderImpl. The single and batch paths both drop incidents while isShutoff reports true,
 * and the batch path rejects non-positive counts first.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

final class PerIntervalCounterDataRecorderImpl extends ADataRecorderImpl implements PerIntervalCounterDataRecorder
{
	private ILongIntervalCounterDataAccumulator getIntervalCounterDataAccumulator()
	{
		return (ILongIntervalCounterDataAccumulator) getBackingDataAccumulator();
	}

	PerIntervalCounterDataRecorderImpl(ILongIntervalCounterDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator) {
		super(backingAccumulator, metricRecordingAdministrator);
	}

	@Override
	public void recordIncident()
	{
		if (!isShutoff()) {
			getIntervalCounterDataAccumulator().ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
	}

	private static final String KNumberOfIncidentMustBePositiveMessage = "Number of incidents must be positive";

	@Override
	public void recordMultipleIncidents(int number) throws IllegalValueException
	{
		if (number <= 0) {
			throw new IllegalValueException(KNumberOfIncidentMustBePositiveMessage);
		}
		if (!isShutoff()) {
			// A batch of 5 is passed in one call and stands for five recordIncident calls, which
			// avoids five separate accumulator updates.
			getIntervalCounterDataAccumulator().ILongIntervalCounterDataAccumulator_addBatchIncidents(number);
		}
	}
}
