/*
 * Forwards incident counts to the integer rate accumulator given at construction, casting the
 * superclass's stored accumulator back on each call. Single and batch incidents are dropped while
 * isShutoff() reports true. Text input is parsed as an int and sent through the batch path.
 */
package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;

/**
 * Implementation class of the IntRateDataRecorder. Essentially just a wrapper
 * around a IIntegerRateDataAccumulator
 */
final class IntRateDataRecorderImpl extends ADataRecorderImpl implements
        IntRateDataRecorder {

    private static final String KNumberOfIncidentMustBePositiveMessage = "Number of incidents must be positive";

    IntRateDataRecorderImpl(IIntegerRateDataAccumulator backingAccumulator,
            MetricRecordingAdministrator metricRecordingAdministrator) {
        super(backingAccumulator, metricRecordingAdministrator);
    }

    private IIntegerRateDataAccumulator getIntegerRateDataAccumulator() {
        return ((IIntegerRateDataAccumulator) getBackingDataAccumulator());
    }

    public void recordIncident() {
        if (!isShutoff()) {
            getIntegerRateDataAccumulator().IIntegerRateDataAccumulator_addSingleIncident();
        }
    }

    public void recordMultipleIncidents(int numIncidents)
            throws IllegalValueException {

        // Validation runs before the shutoff check, so a negative count throws even while shut
        // off; zero passes and is forwarded.
        if (numIncidents < 0) {
            throw new IllegalValueException(KNumberOfIncidentMustBePositiveMessage);
        }

        if (!isShutoff()) {
            getIntegerRateDataAccumulator().IIntegerRateDataAccumulator_addBatchIncidents(numIncidents);
        }
    }

	/**
	 * Pass in the number of incidents to record
	 * @param s String whose value should be parseable as integer
	 */
	public void recordValue(String s) throws IllegalValueException {
		// For "5" five incidents are added, "-3" is rejected by recordMultipleIncidents, and "abc"
		// becomes an IllegalValueException carrying the parser's message.
		try {
			recordMultipleIncidents(Integer.parseInt(s));
		} catch (NumberFormatException nfe) {
			throw new IllegalValueException(nfe.getMessage());
		}
	}


}
