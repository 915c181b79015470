/*
 * Wraps an agent IntAverageDataRecorder, passing every call through and tracking whether a point
 * was recorded since the last reset.
 */
package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.IntAverageDataRecorder;

public class OracleIntAverageDataRecorder extends MarkableDataRecorder
		implements IntAverageDataRecorder {

	IntAverageDataRecorder recorder;

	public OracleIntAverageDataRecorder(IntAverageDataRecorder aRecorder) {
		this.recorder = aRecorder;
	}

	public String getMetricName() {
		return this.recorder.getMetricName();
	}

	public void reinitialize() {
		this.recorder.reinitialize();
		// Unmarking after the reset makes the sweep treat this metric as unreported until a new
		// point arrives.
		unmark();
	}

	public boolean isShutoff() {
		return this.recorder.isShutoff();
	}

	public void recordDataPoint(int aPoint) {
		this.recorder.recordDataPoint(aPoint);
		mark();
	}

	public boolean isRemoved() {
		return this.recorder.isRemoved();
	}

	public void setShutoffState(boolean aState) {
		this.recorder.setShutoffState(aState);
	}

}
