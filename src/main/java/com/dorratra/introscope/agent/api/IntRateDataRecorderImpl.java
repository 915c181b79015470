/*
 * Feeds incident counts into an integer rate accumulator stored by ADataRecorderImpl. Both
 * recording paths check isShutoff and drop the incident while it reports true, so calls made then
 * are lost rather than queued.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;

final class IntRateDataRecorderImpl extends ADataRecorderImpl implements IntRateDataRecorder
{
	private IIntegerRateDataAccumulator getIntegerRateDataAccumulator()
	{
		return (IIntegerRateDataAccumulator) getBackingDataAccumulator();
	}

	IntRateDataRecorderImpl(IIntegerRateDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
	{
		super(backingAccumulator, metricRecordingAdministrator);
	}

	@Override
	public void recordIncident()
	{
		if (!isShutoff()) {
			getIntegerRateDataAccumulator().IIntegerRateDataAccumulator_addSingleIncident();
		}
	}

	private static final String KNumberOfIncidentMustBePositiveMessage = "Number of incidents must be positive";

	@Override
	public void recordMultipleIncidents(int number) throws IllegalValueException
	{
		// Validation runs before the shutoff check, so a count of 0 or -3 throws
		// IllegalValueException even while recording is shut off.
		if (number <= 0) {
			throw new IllegalValueException(KNumberOfIncidentMustBePositiveMessage);
		}
		if (!isShutoff()) {
			getIntegerRateDataAccumulator().IIntegerRateDataAccumulator_addBatchIncidents(number);
		}
	}
}
