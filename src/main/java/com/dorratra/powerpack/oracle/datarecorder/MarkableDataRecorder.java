package com.dorratra.powerpack.oracle.datarecorder;

import com.dorratra.introscope.agent.api.DataRecorder;

/**
 * Base of the wrappers around the agent's DataRecorders: each write marks the wrapper, so that
 * MetricsDataRecorderMap can find the recorders that got no value in a reporting pass.
 */
public abstract class MarkableDataRecorder implements DataRecorder, IMarkable {

	/**
	 * The flag stays set until unmark() is called. It is not synchronized.
	 */
	private boolean marked = false;

	public void mark() {
		this.marked = true;
	}

	public boolean isMarked() {
		return this.marked;
	}

	public void unmark() {
		this.marked = false;
	}

}
