/*
 * Declares read access to a metric data value: its time span, type, point count, and value,
 * maximum and minimum.
 */
package com.dorratra.introscope.spec.server.beans.metricdata;

public interface IMetricDataValue {

    /**
     * Shared zero-length array; fields in an interface are implicitly public static final.
     */
    IMetricDataValue kCanonicalEmptyArray[] = {};
    long getStartTimestampInMillis();
    long getStopTimestampInMillis();

    int getType();
    long getDataPointCount();
    boolean hasDataPoints();

    String getValueAsString();
    double getValueAsDouble(double fixed_length);
    double getMaxAsDouble(double fixed_length);
    double getMinAsDouble(double fixed_length);

    boolean dataIsAbsent();
}
