/*
 * Base class for the concrete DataRecorders, pairing one IDataAccumulator with the
 * MetricRecordingAdministrator. The metric name comes from the accumulator's metric, and shutoff
 * state is read from and written to the administrator under that metric. Reinitialize and harvest
 * calls go to the accumulator's gatherer.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

abstract class ADataRecorderImpl
implements DataRecorder
{
	private final IDataAccumulator fBackingDataAccumulator;
	private final MetricRecordingAdministrator fMetricRecordingAdministrator;
	
	ADataRecorderImpl(IDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator) {
		fBackingDataAccumulator = backingAccumulator;
		fMetricRecordingAdministrator = metricRecordingAdministrator;
	}
	
    public final String getMetricName() {
        return getBackingDataAccumulator().IDataAccumulator_getMetric().getAttributeURL();
    }

    public final void reinitialize() {
    	getBackingDataAccumulator().IDataAccumulator_getGatherer().IGatherer_reinitialize();
    }
    
    public final boolean isShutoff() {
    	// Shutoff is not stored here; each call asks the administrator, so a change made through
    	// setShutoffState shows on the next check.
    	return getMetricRecordingAdministrator().isMetricShutOff(getBackingDataAccumulator().IDataAccumulator_getMetric());
    }
	
    public void setShutoffState(boolean isShutOff) {
    	getMetricRecordingAdministrator().setShutOffState(getBackingDataAccumulator().IDataAccumulator_getMetric(), isShutOff);
    }

	public boolean isRemoved() {
		// Uses the getter for the null test, and the final field for the call.
		if (getBackingDataAccumulator() != null) {
			return fBackingDataAccumulator.isRemoved();
		}
		// A null accumulator counts as not removed.
		return false;
	}
    
    private final MetricRecordingAdministrator getMetricRecordingAdministrator() {
    	return fMetricRecordingAdministrator;
    }

	protected final IDataAccumulator getBackingDataAccumulator()
	{
		return fBackingDataAccumulator;
	}
	
	/**
     * Harvests the latest values of the backing gatherer and resets it.
     * 
     * @return The DataAccumulator's Gatherer's harvested data
     */
	final ATimeslicedValue[] debug_retrieveCurrentValues() {
		// The current wall-clock time is passed as the harvest time.
		return getBackingDataAccumulator().IDataAccumulator_getGatherer().IGatherer_harvestAndReset(System.currentTimeMillis());	
	}
}
