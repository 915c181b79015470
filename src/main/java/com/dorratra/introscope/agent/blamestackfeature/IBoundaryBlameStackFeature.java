/*
 * Declares one callback that sets a metric-propagation flag for a component, identified by its
 * name and a port number.
 */
package com.dorratra.introscope.agent.blamestackfeature;

public interface IBoundaryBlameStackFeature {
	void setComponentMetricPropagateFlag(String componentName, int portNumber);
}
