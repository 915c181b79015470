package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.IllegalValueException;
import com.dorratra.introscope.agent.api.IntRateDataRecorder;

/**
 * Wraps an agent IntRateDataRecorder; each recorded incident marks the wrapper, and reinitialize
 * clears the mark along with the delegate.
 */
public class OracleIntRateDataRecorder extends MarkableDataRecorder implements
		IntRateDataRecorder {

	IntRateDataRecorder recorder;

	public OracleIntRateDataRecorder(IntRateDataRecorder aRecorder) {
		this.recorder = aRecorder;
	}

	public String getMetricName() {
		return this.recorder.getMetricName();
	}

	public void reinitialize() {
		this.recorder.reinitialize();
		unmark();
	}

	public boolean isShutoff() {
		return this.recorder.isShutoff();
	}

	public void recordIncident() {
		this.recorder.recordIncident();
		mark();
	}

	public void recordMultipleIncidents(int aValue) throws IllegalValueException {
		this.recorder.recordMultipleIncidents(aValue);
		// Reached only if the delegate accepted the count; an IllegalValueException skips the
		// mark, so a rejected count alone does not count as a report.
		mark();
	}

	public boolean isRemoved() {
		return this.recorder.isRemoved();
	}

	public void setShutoffState(boolean aState) {
		this.recorder.setShutoffState(aState);
	}
}
