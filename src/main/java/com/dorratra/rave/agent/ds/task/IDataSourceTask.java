package com.dorratra.rave.agent.ds.task;

import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;

/**
 * A unit of collection work that a data source schedules through
 * {@link IDataSourceListener#addCollectionTask}. A restart exception thrown by one of its methods
 * is answered by a call of restartScan or restartCollection on the task.
 */
public interface IDataSourceTask {

	/**
	 * Called once, before the first collect, with the listener the task was added to.
	 */
	public void init(IDataSourceListener listener) throws RestartCollectionException, RestartScanException;

	/**
	 * Called on every run of the task's schedule.
	 */
	public void collect() throws RestartCollectionException, RestartScanException;

	/**
	 * Declared to throw the same restart exceptions as init and collect.
	 */
	public void stop() throws RestartCollectionException, RestartScanException;

	/**
	 * One of the two answers to a restart exception from init, collect or stop.
	 */
	public void restartScan();

	/**
	 * The other answer to a restart exception from init, collect or stop.
	 */
	public void restartCollection();
}
