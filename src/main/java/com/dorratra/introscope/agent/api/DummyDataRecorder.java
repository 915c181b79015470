package com.dorratra.introscope.agent.api;

/**
 * A DataRecorder that does nothing.  It is handed out when the backing
 * agent is not available.
 * 
 * 
 */
final class DummyDataRecorder implements IntAverageDataRecorder, IntCounterDataRecorder, 
IntRateDataRecorder, LongAverageDataRecorder, LongCounterDataRecorder, 
StringEventDataRecorder, TimestampDataRecorder, PerIntervalCounterDataRecorder
{

    private final String fMetricName;

    /**
     * Handed out by the factory when the agent cannot be reached.
     */
    DummyDataRecorder(String metricName) {
        fMetricName = metricName;
    }

    public String getMetricName() {
        return fMetricName;
    }

    public void reinitialize() {
        // Does nothing
    }

    /**
     * Reports itself as shut off so callers that check first skip recording.
     */
    public boolean isShutoff() {
        return true;
    }

    /**
     * Never reports removed, so the factory's cache keeps returning the same dummy.
     */
    public boolean isRemoved() {
        return false;
    }

    public void recordDataPoint(int value) {
        // Does nothing.
    }

    public void recordCurrentValue(int value) {
        // Does nothing.
    }

    public void add(int delta) {
        // Does nothing.
    }

    public void subtract(int delta) {
        // Does nothing.
    }

    public void recordIncident() {
        // Does nothing.
    }

    public void recordMultipleIncidents(int incidentCount) {
        // Does nothing.
    }

    public void recordDataPoint(long value) {
        // Does nothing.
    }

    public void recordCurrentValue(long value) {
        // Does nothing.
    }

    public void add(long delta) {
        // Does nothing.
    }

    public void subtract(long delta) {
        // Does nothing.
    }

    public void recordDataPoint(String value) {
        // Does nothing.
    }

    public void recordTimestamp(long timestamp) {
        // Does nothing.
    }

    /**
     * Ignored, so isShutoff stays true whatever is passed.
     */
    public void setShutoffState(boolean isShutOff) {
        // Does nothing.
    }
}
