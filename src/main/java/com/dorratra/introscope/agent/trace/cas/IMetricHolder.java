/*
 * Extends the shared metric holder with iteration over the metrics it holds.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.Iterator;

public interface IMetricHolder extends ISharedMetricHolder {

	Iterator getMetrics();

}
