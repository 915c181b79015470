package com.dorratra.rave.agent.ds;

import com.dorratra.rave.agent.cache.IRaveContentCache;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.agent.ds.task.IDataSourceTask;
import com.dorratra.rave.agent.task.ITaskId;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * An interface provided by the agent for receiving content change events from a data source.
 * <p>
 * @see IDataSource
 * @see IAgentContentChangeEvent
 */
public interface IDataSourceListener {
	
	/**
	 * Get the feedback channel - generally for logging purposes
	 * @return a feedback channel to which the data source can write messages
	 * @see IModuleFeedbackChannel
	 */
	public IModuleFeedbackChannel getFeedback();

	/**
	 * Get the cache instance which is responsible for transmitting events and tracking the acknowledgements from the
	 * collector.
	 * <p>
	 * @return the content cache
	 */
	public IRaveContentCache getCache();
	
	/**
	 * Signals that a full scan has completed; the listener may answer by throwing a restart
	 * exception.
	 */
	public void endOfScan() throws RestartCollectionException, RestartScanException;
	
	public IDataSourceInstance getDSInstance();
	
	/**
	 * Delivers one change event; a restart exception asks the caller to restart the scan or the
	 * whole collection.
	 */
	public void contentChangeEvent(IAgentContentChangeEvent ace) throws RestartCollectionException, RestartScanException;
	
	public String getTmpDir(); 
	
	/**
	 * Schedules a task for this collection and returns the identifier under which it was
	 * registered.
	 */
	public ITaskId addCollectionTask(IDataSourceTask task, Schedule schedule, String description);
	
	/**
	 * Asks for the current scan to be restarted; the request is reported back through the declared
	 * exceptions.
	 */
	public void requestScanRestart() throws RestartScanException, RestartCollectionException;
	
	public void restartScan();
	public void restartCollection();
	
	/**
	 * Once stopped, collectionStopped reports true so that long-running loops can exit.
	 */
	public void stopCollection();
	public boolean collectionStopped();

}
