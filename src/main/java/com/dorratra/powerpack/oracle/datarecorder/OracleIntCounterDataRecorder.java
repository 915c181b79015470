/*
 * Wraps an agent IntCounterDataRecorder and marks itself whenever the value is set, added to or
 * subtracted from, so MetricsDataRecorderMap can tell the metric was reported.
 */
package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.IntCounterDataRecorder;

public class OracleIntCounterDataRecorder extends MarkableDataRecorder
		implements IntCounterDataRecorder {

	IntCounterDataRecorder recorder;

	public OracleIntCounterDataRecorder(IntCounterDataRecorder aRecorder) {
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

	public void recordCurrentValue(int aValue) {
		this.recorder.recordCurrentValue(aValue);
		// The mark comes after the delegate call, so a call that throws leaves the mark unchanged.
		mark();
	}

	public void add(int aValue) {
		this.recorder.add(aValue);
		mark();
	}

	public void subtract(int aValue) {
		this.recorder.subtract(aValue);
		mark();
	}

	public boolean isRemoved() {
		return this.recorder.isRemoved();
	}

	public void setShutoffState(boolean aState) {
		this.recorder.setShutoffState(aState);
	}

}
