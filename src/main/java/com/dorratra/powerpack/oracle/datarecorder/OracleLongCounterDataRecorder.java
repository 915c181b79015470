/*
 * Wraps an agent LongCounterDataRecorder; setting, adding and subtracting all pass through and
 * mark the wrapper, while shutoff and removal state are read straight from the delegate.
 */
package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.LongCounterDataRecorder;

public class OracleLongCounterDataRecorder extends MarkableDataRecorder
		implements LongCounterDataRecorder {

	LongCounterDataRecorder recorder;

	public OracleLongCounterDataRecorder(LongCounterDataRecorder aRecorder) {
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

	public void recordCurrentValue(long aValue) {
		this.recorder.recordCurrentValue(aValue);
		mark();
	}

	public void add(long aValue) {
		this.recorder.add(aValue);
		// Any value marks the recorder, zero included, because the call itself counts as a report.
		mark();
	}

	public void subtract(long aValue) {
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
