/*
 * Adds numeric access to timesliced values: value, minimum and maximum as long, as boxed Number,
 * and as double. The three double getters are final. Each first checks dataIsAbsent() from the
 * base class and returns the caller's default when the slice holds no data; otherwise it delegates
 * to a protected doGet hook that each subclass supplies. A static checked cast turns a
 * ClassCastException into IncompatibleTypesException, so callers that handle metric values deal
 * with one checked exception type.
 */
package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * A timesliced value for numerical metrics
 * 
 */
public abstract class ANumericalTimeslicedValue extends ATimeslicedValue {

    private static final long serialVersionUID = 3829464707201367433L;

    //--------------------------------------------------------------------------
    // constructors, accessors, and mutators
    //--------------------------------------------------------------------------

    
    protected ANumericalTimeslicedValue(
            final int typeCookie, 
            final long startTimestamp, 
            final long stopTimestamp,
            final BlameStackSnapshot blameStack,
            final long dataPointCount, 
            final boolean dataIsAbsent) {
        // Passes every field straight to the base, which also derives the zero-count-as-hole flag
        // from the type cookie.
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, 
                dataPointCount, dataIsAbsent);
    }

    /**
     * Serves the public no-arg constructors that subclasses expose for Externalizable; fields stay
     * at their defaults until readExternalData fills them.
     */
    protected ANumericalTimeslicedValue() {
        // protected ctor used for serialization
    }

    /**
     * Attempts to cast the passed <code>IMetricDataValue</code> to a
     * <code>ANumericalTimeslicedValue</code>. If the cast fails, an
     * appropriate <code>Exception</code> is thrown.
     */
    public static ANumericalTimeslicedValue checkedCastToNumericalValue(
            IMetricDataValue abstractValue)
            throws IncompatibleTypesException {
        ANumericalTimeslicedValue numericalValue;
        try {
            // A null argument passes this cast without an exception, so null is returned rather
            // than thrown on.
            numericalValue = (ANumericalTimeslicedValue)abstractValue;
        } catch (ClassCastException cce) {
            // Keeps the ClassCastException as the cause, and the message embeds the argument's
            // toString().
            throw new IncompatibleTypesException(
                    "Failed to cast the object: " + abstractValue + 
                    " to an ANumericalTimeslicedValue", cce);
        }
        return numericalValue;
    }
    
    public abstract long getMinimumAsLong();
    public abstract long getValueAsLong();
    public abstract long getMaximumAsLong();

    public abstract Number getValueWrapper();
    public abstract Number getMinimumWrapper();
    public abstract Number getMaximumWrapper();

    /**
     * Final so subclasses cannot bypass the absence check; they override only
     * doGetNumericalValueAsDouble. For example, a hole value answers getValueAsDouble(-1.0) with
     * -1.0 whatever number it stores.
     */
    public final double getValueAsDouble(double defaultValue) {
        if (dataIsAbsent()) {
            return defaultValue;
        } else {
            return doGetNumericalValueAsDouble(defaultValue);
        }
    }

    public final double getMaxAsDouble(double defaultValue) {
        if (dataIsAbsent()) {
            return defaultValue;
        } else {
            return doGetNumericalMaxAsDouble(defaultValue);
        }
    }

    public final double getMinAsDouble(double defaultValue) {
        if (dataIsAbsent()) {
            return defaultValue;
        } else {
            return doGetNumericalMinAsDouble(defaultValue);
        }
    }
    
    /**
     * Called only once dataIsAbsent() is false; the default is passed along, but implementations
     * may ignore it.
     */
    protected abstract double doGetNumericalValueAsDouble(double defaultValue);
    protected abstract double doGetNumericalMaxAsDouble(double defaultValue);
    protected abstract double doGetNumericalMinAsDouble(double defaultValue);
}
