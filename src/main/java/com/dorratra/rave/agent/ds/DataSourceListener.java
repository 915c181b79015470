package com.dorratra.rave.agent.ds;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.rave.agent.RaveAgent;
import com.dorratra.rave.agent.cache.IRaveContentCache;
import com.dorratra.rave.agent.cache.IRaveContentFullCache;
import com.dorratra.rave.agent.cache.RaveCache;
import com.dorratra.rave.agent.ds.exception.ADataSourceCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;
import com.dorratra.rave.agent.ds.states.IAgentDataSourceState;
import com.dorratra.rave.agent.ds.states.ReadyForData;
import com.dorratra.rave.agent.ds.states.StartState;
import com.dorratra.rave.agent.ds.task.IDataSourceTask;
import com.dorratra.rave.agent.task.IRaveTask;
import com.dorratra.rave.agent.task.ITaskId;
import com.dorratra.rave.agent.task.Schedule;
import com.dorratra.rave.exceptions.ACommException;
import com.dorratra.rave.server.api.IWatchedAgent;
import com.dorratra.rave.spec.DataSourceInstance;
import com.dorratra.rave.spec.IContentChangeEvent;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's side of one data source instance, and the context of its state machine (the states
 * of ds.states). The data source's events go to the current state, which updates the cache and
 * talks to the server's IWatchedAgent. The cache is kept in the data directory: a data source
 * whose cache was committed before resumes with it, announcing only a new scan; one without
 * starts a new session with an empty cache.
 * <p>
 * A failed call to the server goes to the state's crash, which retries or asks the data source,
 * through a restart exception, to restart its scan or its collection; the data source then calls
 * restartScan or restartCollection, and the state to go back to is entered before the next event.
 */
public class DataSourceListener implements IDataSourceListener {

	private final RaveAgent fRaveAgent;
	private final IModuleFeedbackChannel fFeedback;
	private final IDataSourceInstance fDSInstance;
	private final int fBatchSize;
	private final List fEventsBuffer = new ArrayList();
	private final RaveCache fCache;
	private IAgentDataSourceState fState;
	/** The state to enter before the next event, or null. */
	private IAgentDataSourceState fPendingState;
	/** True once the data source restarted its scan, until the current state has handled it. */
	private boolean fScanRestarted;
	private IWatchedAgent fWatchedAgent;
	/**
	 * Volatile because collection tasks read it from other threads.
	 */
	private volatile boolean fStopped;

	public DataSourceListener(RaveAgent raveAgent, IModuleFeedbackChannel feedback, String name, String displayName,
			String type, boolean deletionSupport, int batchSize, IAgent agent, IntervalHeartbeat heartbeat)
			throws StopCollectionException {
		fRaveAgent = raveAgent;
		fFeedback = feedback;
		fBatchSize = batchSize;
		fDSInstance = DataSourceInstance.get(name, displayName, type, raveAgent.getName(), deletionSupport);
		// E.g. name "files" and type "fs" give the cache name "files.fs".
		String cacheName = name + '.' + type;
		try {
			RaveCache cache = RaveCache.deSerialize(raveAgent.getDataDir(), cacheName);
			// No saved cache means a new session; the states are entered at the first event, not
			// here.
			if (cache == null) {
				cache = new RaveCache(raveAgent.getDataDir(), cacheName);
				fPendingState = StartState.getDataSourceState();
			} else {
				fPendingState = ReadyForData.getDataSourceState();
			}
			fCache = cache;
		} catch (IOException e) {
			feedback.error("Failed reading the cache of data source " + fDSInstance, e);
			// A cache that cannot be read stops this data source from being created.
			throw new StopCollectionException("Failed reading the cache: " + e.getMessage());
		}
	}

	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public IRaveContentCache getCache() {
		return fCache;
	}

	public IRaveContentFullCache getFullCache() {
		return fCache;
	}

	public IDataSourceInstance getDSInstance() {
		return fDSInstance;
	}

	public String getTmpDir() {
		return fRaveAgent.getTmpDir();
	}

	/**
	 * Synchronized with the restart calls, so a restart cannot interleave with an event.
	 */
	public synchronized void contentChangeEvent(IAgentContentChangeEvent ace) throws RestartCollectionException, RestartScanException {
		try {
			enterPendingState();
			enter(fState.contentChangeEvent(this, ace));
		} catch (Exception e) {
			crash(e);
		}
	}

	public synchronized void endOfScan() throws RestartCollectionException, RestartScanException {
		try {
			enterPendingState();
			enter(fState.endOfScan(this));
		} catch (Exception e) {
			crash(e);
		}
	}

	private void enterPendingState() throws ACommException, ADataSourceCollectionException, ConnectionException {
		// A pending state clears a restarted scan; only the pending state is entered.
		if (fPendingState != null) {
			IAgentDataSourceState state = fPendingState;
			fPendingState = null;
			fScanRestarted = false;
			enter(state);
		} else if (fScanRestarted) {
			fScanRestarted = false;
			// The restarted scan goes to the current state's crash with a null exception.
			enter(fState.crash(this, null));
		}
	}

	/**
	 * Enters the state and the states that it leads to.
	 */
	private void enter(IAgentDataSourceState state) throws ACommException, ADataSourceCollectionException, ConnectionException {
		// Each state returns the next one or null; a state that never returns null loops here
		// forever.
		while (state != null) {
			state = state.transitionToState(this);
		}
	}

	/**
	 * Hands a failed call to the current state. A restart the state asks for, and a failure of the
	 * crash handling itself, are thrown as restart exceptions to the data source.
	 */
	private void crash(Exception e) throws RestartCollectionException, RestartScanException {
		Exception failure = e;
		// Only checked failures such as ACommException reach the state's crash handling;
		// collection and runtime exceptions are passed on.
		if (!(e instanceof ADataSourceCollectionException) && !(e instanceof RuntimeException)) {
			try {
				enter(fState.crash(this, e));
				return;
			} catch (Exception again) {
				// A restart exception from the crash handling lands here and is rethrown below.
				failure = again;
			}
		}
		if (failure instanceof RestartCollectionException) {
			throw (RestartCollectionException) failure;
		}
		if (failure instanceof RestartScanException) {
			throw (RestartScanException) failure;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		fFeedback.warn("Restarting the scan of data source " + fDSInstance + " after: " + failure);
		// Any other failure becomes a scan restart; a null message reads "null".
		throw new RestartScanException(String.valueOf(failure.getMessage()));
	}

	public void setState(IAgentDataSourceState state) {
		fState = state;
		if (fFeedback.isDebugEnabled()) {
			fFeedback.debug("Data source " + fDSInstance + " enters " + state);
		}
	}

	/**
	 * The server's side of this agent; a new one is fetched after the connection died.
	 */
	public IWatchedAgent getWatchedAgentBean() {
		// Cached until the connection dies or the agent reports it stale.
		if (fWatchedAgent == null || fRaveAgent.staleWatchedAgent(fWatchedAgent)) {
			fWatchedAgent = fRaveAgent.getWatchedAgentBean();
		}
		return fWatchedAgent;
	}

	public void notifyConnectionDeath() {
		fWatchedAgent = null;
	}

	/**
	 * Empties the cache for a new session.
	 */
	public void newCache() throws IOException {
		// Buffered events of the old session are dropped along with the cache.
		fEventsBuffer.clear();
		fCache.clear();
		// Committed at once, so an agent restart finds the empty cache, not the old one.
		fCache.writeAndCommit();
	}

	/**
	 * Writes the cache of the scan; it replaces the committed one on commit.
	 */
	public void writeCache() {
		try {
			fCache.write();
		} catch (IOException e) {
			fFeedback.error("Failed writing the cache of data source " + fDSInstance, e);
			throw new StopCollectionException("Failed writing the cache: " + e.getMessage());
		}
	}

	public void commit() {
		try {
			fCache.commit();
		} catch (IOException e) {
			fFeedback.error("Failed committing the cache of data source " + fDSInstance, e);
			throw new StopCollectionException("Failed committing the cache: " + e.getMessage());
		}
	}

	/**
	 * @return true if the scan changed the cache
	 */
	public boolean needToCommit() {
		return fCache.dirty();
	}

	/**
	 * @return the buffered events once they fill a batch, else null
	 */
	public IContentChangeEvent[] bufferEvent(IContentChangeEvent event) {
		fEventsBuffer.add(event);
		// With batch size 50, the 50th call returns all 50 and empties the buffer; a size of 1 or
		// less returns every event at once.
		return fEventsBuffer.size() >= fBatchSize ? getEventsBuffer() : null;
	}

	/**
	 * @return the buffered events, taken out of the buffer, or null if there are none
	 */
	public IContentChangeEvent[] getEventsBuffer() {
		if (fEventsBuffer.isEmpty()) {
			return null;
		}
		IContentChangeEvent[] events = (IContentChangeEvent[]) fEventsBuffer.toArray(new IContentChangeEvent[fEventsBuffer.size()]);
		fEventsBuffer.clear();
		return events;
	}

	public void forceScanRestart() throws RestartScanException {
		// These always throw; the exception goes up through the state and crash to the data
		// source.
		throw new RestartScanException("Scan of " + fDSInstance + " must restart");
	}

	public void forceCleanStart() throws RestartCollectionException {
		throw new RestartCollectionException("Collection of " + fDSInstance + " must start again");
	}

	public void requestScanRestart() throws RestartScanException, RestartCollectionException {
		throw new RestartScanException("Scan restart requested by data source " + fDSInstance);
	}

	/**
	 * The data source scans again from its cache: the changes not committed are dropped, and the
	 * server is told before the next event.
	 */
	public synchronized void restartScan() {
		fEventsBuffer.clear();
		try {
			// Reloads the committed cache, dropping the scan's uncommitted changes.
			fCache.read();
		} catch (IOException e) {
			fFeedback.warn("Failed reading the cache of data source " + fDSInstance + ", starting a new session", e);
			// This pending state clears the scan flag set below when it is entered.
			fPendingState = StartState.getDataSourceState();
		}
		fScanRestarted = true;
	}

	/**
	 * The data source starts over: a new session with an empty cache begins before the next event.
	 */
	public synchronized void restartCollection() {
		fEventsBuffer.clear();
		// The pending state takes over at the next event; fScanRestarted is cleared then.
		fPendingState = StartState.getDataSourceState();
	}

	public void stopCollection() {
		fStopped = true;
	}

	public boolean collectionStopped() {
		return fStopped;
	}

	/**
	 * Runs the task on the change detector's heartbeat, answering its restart exceptions. It ends
	 * when the collection is stopped.
	 */
	public ITaskId addCollectionTask(IDataSourceTask task, Schedule schedule, String description) {
		CollectionTask collectionTask = new CollectionTask(task, description);
		// The id is kept so that stop can remove the task.
		collectionTask.fId = fRaveAgent.addRaveTask(collectionTask, schedule);
		return collectionTask.fId;
	}

	private final class CollectionTask implements IRaveTask {
		private final IDataSourceTask fTask;
		private final String fName;
		private ITaskId fId;
		private boolean fTaskStopped;

		CollectionTask(IDataSourceTask task, String name) {
			fTask = task;
			fName = name;
		}

		public void init() {
			run(true);
		}

		public void collect() {
			run(false);
		}

		private void run(boolean init) {
			// A stop by another task of this listener ends this one at its next run.
			if (fStopped) {
				stop();
				return;
			}
			try {
				if (init) {
					fTask.init(DataSourceListener.this);
				} else {
					fTask.collect();
				}
			} catch (RestartScanException e) {
				fFeedback.info("Restarting the scan of " + fName + ": " + e.getMessage());
				// The task stays scheduled after the restart.
				fTask.restartScan();
			} catch (RestartCollectionException e) {
				fFeedback.info("Restarting the collection of " + fName + ": " + e.getMessage());
				fTask.restartCollection();
			} catch (StopCollectionException e) {
				fFeedback.error("Stopping the collection of data source " + fDSInstance, e);
				// Sets the shared flag, so every other task of this listener also stops on its
				// next run.
				stopCollection();
				stop();
			}
		}

		public void stop() {
			if (fTaskStopped) {
				return;
			}
			fTaskStopped = true;
			if (fId != null) {
				fRaveAgent.rmRaveTask(fId);
			}
			try {
				fTask.stop();
			} catch (ADataSourceCollectionException e) {
				// A failing stop is only logged; the task has already been removed.
				fFeedback.debug(e);
			}
		}

		public String getTaskName() {
			return fName;
		}
	}
}
