package com.dorratra.introscope.agent.trace.cas;

/**
 * Provides the way to effectively update a gathered metric struct.
 */
public interface IUpdater {

	/**
	 * Folds one measurement into the gathered struct.
	 */
	public void update(IGathererElement metricStruct, long value, long startTime, long endTime);

	public void update(IGathererElement metricStruct, long value, long startTime);

}
