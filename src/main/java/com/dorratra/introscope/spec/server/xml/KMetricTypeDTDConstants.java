/*
 * Declares the string names used for metric-type elements and attributes in an XML vocabulary,
 * along with the allowed attribute values and the underlying value type names. As interface fields
 * they are implicitly public, static and final, so any class that implements or imports the
 * interface shares one set of compile-time constants.
 */
package com.dorratra.introscope.spec.server.xml;

/**
 *
 * Metric type constants
 *
 *
 */
public interface KMetricTypeDTDConstants {
    public static final String kMetricTypeElement = "MetricType";
    public static final String kConstantPropertyAttribute = "ConstantProperty";

    /**
     * Attribute values are compile-time constants that get inlined where used, so changing one
     * means recompiling the code that reads it.
     */
    public static final String kConstantPropertyConstantValue = "ConstantType";
    public static final String kConstantPropertyChangingValue = "ChangingType";
    public static final String kConstantPropertyAggregationValue = "AggregationType";
    public static final String kConstantPropertyZeroCountAsHoleValue = "ZeroCountAsHoleType";
    public static final String kPropertyDoNotAggregateValue = "DoNotAggregateType";

    /**
     * Names for the integer, long and string underlying value types.
     */
    public static final String kUnderlyingIntegerType = "UnderlyingIntegerMetricType";
    public static final String kUnderlyingLongType = "UnderlyingLongMetricType";
    public static final String kUnderlyingStringType = "UnderlyingStringMetricType";

    /**
     * Element names, one for each kind of metric type.
     */
    public static final String kCounterElement = "CounterType";
    public static final String kFluctuatingCounterElement = "FluctuatingCounter";
    public static final String kMonotonicallyIncreasingCounterElement = "MonotonicallyIncreasingCounter";
    public static final String kRateElement = "RateType";
    public static final String kSaturationElement = "SaturationType";
    public static final String kDurationElement = "DurationType";
    public static final String kTimestampElement = "TimestampType";
    public static final String kPercentageElement = "PercentageType";
    public static final String kIntervalCounterElement = "IntervalCounterType";
    public static final String kCollatingElement = "CollatingType";
    public static final String kCollatingSystemLogElement = "SystemLogType";
    public static final String kIndividualEventsElement = "IndividualEventsType";

    /**
     * Element names for thrown and caught exception events.
     */
    public static final String kThrowExceptionIndividualEventsElement = "ThrowExceptionType";
    public static final String kCatchExceptionIndividualEventsElement = "CatchExceptionType";
}
