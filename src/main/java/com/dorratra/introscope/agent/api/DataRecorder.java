package com.dorratra.introscope.agent.api;

/**
 * The root interface for all the types of DataRecorders.  At this level, those methods
 * that are common between all subinterfaces are defined here.
 * 
 *
 */
public interface DataRecorder 
{
    /**
     * Gets the metric name this DataRecorder records for.
     *
     * @return A string representing the metric name.
     */
    public String getMetricName();

    /**
     * Reinitialize the DataRecorder.
     * 
     */
    public void reinitialize();

    /**
     * Determines whether the metric is shutoff entirely or still recording.
     * 
     * @return true if the metric is completely shutoff, false otherwise
     */
    public boolean isShutoff();

    /**
	 * Return true if the DataRecorder has been logically removed.
	 * 
	 * @return True if the DataRecorder is logically dead, false if it is still
	 * live and recording.
	 */
	public boolean isRemoved();
    
    /**
	 * Sets whether the metric is shut off.
	 * 
	 * @param shutOff To set shutoff or to take it off.  true means on
	 */
	public void setShutoffState(boolean shutOff);
}
