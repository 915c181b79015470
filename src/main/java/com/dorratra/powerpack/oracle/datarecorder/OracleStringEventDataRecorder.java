/*
 * Wraps an agent StringEventDataRecorder, forwarding each call and marking itself when a string is
 * recorded, so stale event metrics can be reset.
 */
package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.StringEventDataRecorder;

public class OracleStringEventDataRecorder extends MarkableDataRecorder
		implements StringEventDataRecorder {

	StringEventDataRecorder recorder;

	public OracleStringEventDataRecorder(StringEventDataRecorder aRecorder) {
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

	public void recordDataPoint(String aValue) {
		this.recorder.recordDataPoint(aValue);
		// The mark is set after the delegate returns, so an exception from it leaves the flag as
		// it was.
		mark();
	}

	public boolean isRemoved() {
		return this.recorder.isRemoved();
	}

	public void setShutoffState(boolean aState) {
		this.recorder.setShutoffState(aState);
	}

}
