/*
 * Marker type for String-valued accumulators; it declares no methods itself.
 */
package com.dorratra.introscope.agent.stat;

public interface IStringDataAccumulator extends IDataAccumulator {
}
