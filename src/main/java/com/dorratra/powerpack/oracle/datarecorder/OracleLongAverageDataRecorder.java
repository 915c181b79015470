/*
 * Wraps an agent LongAverageDataRecorder, forwarding every call and marking itself on each
 * recorded point so unreported metrics can be found and reset.
 */
package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.LongAverageDataRecorder;

public class OracleLongAverageDataRecorder extends MarkableDataRecorder
		implements LongAverageDataRecorder {

	LongAverageDataRecorder recorder;

	public OracleLongAverageDataRecorder(LongAverageDataRecorder aRecorder) {
		this.recorder = aRecorder;
	}

	public String getMetricName() {
		return this.recorder.getMetricName();
	}

	public void reinitialize() {
		this.recorder.reinitialize();
		// Clearing the mark here means a reset recorder counts as unreported until its next data
		// point.
		unmark();
	}

	public boolean isShutoff() {
		return this.recorder.isShutoff();
	}

	public void recordDataPoint(long aValue) {
		this.recorder.recordDataPoint(aValue);
		mark();
	}

	public boolean isRemoved() {
		return this.recorder.isRemoved();
	}

	public void setShutoffState(boolean aState) {
		this.recorder.setShutoffState(aState);
	}


}
