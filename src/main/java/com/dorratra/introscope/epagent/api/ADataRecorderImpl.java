/*
 * Base for data recorders that hand work to an agent-side data accumulator and check with a metric
 * recording administrator; both are fixed at construction. The metric name, reinitialization and
 * harvesting all go through the accumulator's metric and gatherer. The shut-off check asks the
 * administrator about that same metric. Subclasses add the typed record calls.
 */
package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

abstract class ADataRecorderImpl implements DataRecorder {
	private final IDataAccumulator fBackingDataAccumulator;
	private final MetricRecordingAdministrator fMetricRecordingAdministrator;
	
	ADataRecorderImpl (final IDataAccumulator backingAccumulator, final MetricRecordingAdministrator metricRecordingAdministrator)
	{
		this.fBackingDataAccumulator = backingAccumulator;
		this.fMetricRecordingAdministrator = metricRecordingAdministrator;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.DataRecorder#getMetricName()
	 */
	public final String getMetricName () {
		return this.getBackingDataAccumulator ().IDataAccumulator_getMetric ().getAttributeURL ();
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.DataRecorder#reinitialize()
	 */
	public final void reinitialize () {
		this.getBackingDataAccumulator ().IDataAccumulator_getGatherer ().IGatherer_reinitialize ();
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.DataRecorder#isShutoff()
	 */
	public final boolean isShutoff () {
		// Shut-off is decided per metric by the administrator, so it can change between calls;
		// subclass record methods check it before each recording.
		return this.getMetricRecordingAdministrator ().isMetricShutOff (this.getBackingDataAccumulator ().IDataAccumulator_getMetric ());
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.DataRecorder#isRemoved()
	 */
	public boolean isRemoved() {
		// With no backing accumulator the recorder reports not removed. DataRecorderFactory treats
		// a removed recorder as absent and builds a new one in its place.
		if (this.getBackingDataAccumulator() != null)
			return this.getBackingDataAccumulator().isRemoved();
		else
			return false;
	}
	
	private final MetricRecordingAdministrator getMetricRecordingAdministrator () {
		return this.fMetricRecordingAdministrator;
	}

	protected final IDataAccumulator getBackingDataAccumulator () {
		return this.fBackingDataAccumulator;
	}

	final ATimeslicedValue [] debug_retrieveCurrentValues () {
		// Harvests with the current wall-clock time as the timestamp; the gatherer is reset as
		// part of the call, so this changes state rather than only reading it.
		return this.getBackingDataAccumulator ().IDataAccumulator_getGatherer ().IGatherer_harvestAndReset (System.currentTimeMillis ());  
	}
	
}
