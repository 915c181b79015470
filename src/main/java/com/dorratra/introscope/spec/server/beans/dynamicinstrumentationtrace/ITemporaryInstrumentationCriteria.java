/*
 * Supplies one long duration; the code states no unit for it.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

public interface ITemporaryInstrumentationCriteria {
    abstract public long getDuration();
}
