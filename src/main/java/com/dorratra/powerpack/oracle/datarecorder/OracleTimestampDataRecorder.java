/*
 * Wraps an agent TimestampDataRecorder, forwarding each call, marking itself on every accepted
 * timestamp and clearing the mark when reset.
 */
package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.IllegalValueException;
import com.dorratra.introscope.agent.api.TimestampDataRecorder;

public class OracleTimestampDataRecorder extends MarkableDataRecorder implements
		TimestampDataRecorder {

	TimestampDataRecorder recorder;

	public OracleTimestampDataRecorder(TimestampDataRecorder aRecorder) {
		this.recorder = aRecorder;
	}

	public String getMetricName() {
		return this.recorder.getMetricName();
	}

	public void reinitialize() {
		this.recorder.reinitialize();
		// Clearing the mark here keeps a reset recorder from counting as reported.
		unmark();
	}

	public boolean isShutoff() {
		return this.recorder.isShutoff();
	}

	public void recordTimestamp(long aValue) throws IllegalValueException {
		this.recorder.recordTimestamp(aValue);
		// Reached only when the delegate accepts the value; an IllegalValueException propagates
		// before the mark is set.
		mark();
	}

	public boolean isRemoved() {
		return this.recorder.isRemoved();
	}

	public void setShutoffState(boolean aState) {
		this.recorder.setShutoffState(aState);
	}

}
