package com.dorratra.introscope.agent.api;

/**
 * This is for recording primitive int values to a metric.
 * 
 *
 */
public interface IntAverageDataRecorder
extends DataRecorder
{   
    /**
     * Records an integer value to a metric.
     * 
     * @param value the value of the integer to record
     * 	 
     */
    public void recordDataPoint(int value);
}
