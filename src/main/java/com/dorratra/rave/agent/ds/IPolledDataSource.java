package com.dorratra.rave.agent.ds;

import com.dorratra.rave.agent.ds.task.IDataSourceTask;

/**
 * An additional optional interface that can be implemented by data sources, so that either scans or collections can
 * be forced to restart by the framework
 * <p>
 * @see IDataSource
 * @see IDataSourceListener#restartCollection
 * @see IDataSourceListener#restartScan
 */
public interface IPolledDataSource extends IDataSource, IDataSourceTask {
	
	/**
	 * Called by the framework to force the current scan to start again.
	 */
	public void restartScan();
	/**
	 * Called by the framework to force the whole collection to start again.
	 */
	public void restartCollection();


}
