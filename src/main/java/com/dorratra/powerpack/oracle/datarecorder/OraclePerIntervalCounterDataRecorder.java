/*
 * Wraps an agent PerIntervalCounterDataRecorder, forwarding every call and marking itself whenever
 * incidents are recorded, so a pass with no incidents leaves it unmarked after
 * unmarkDataRecorders.
 */
package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.IllegalValueException;
import com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder;

public class OraclePerIntervalCounterDataRecorder extends MarkableDataRecorder
		implements PerIntervalCounterDataRecorder {

	PerIntervalCounterDataRecorder recorder;

	public OraclePerIntervalCounterDataRecorder(
			PerIntervalCounterDataRecorder aRecorder) {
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
		// If the delegate throws IllegalValueException, the mark is skipped and the metric stays
		// unreported.
		mark();
	}

	public boolean isRemoved() {
		return this.recorder.isRemoved();
	}

	public void setShutoffState(boolean aState) {
		this.recorder.setShutoffState(aState);
	}

}
