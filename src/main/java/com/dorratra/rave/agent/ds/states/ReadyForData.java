package com.dorratra.rave.agent.ds.states;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.rave.agent.cache.IRaveContentFullCache;
import com.dorratra.rave.agent.ds.DataSourceListener;
import com.dorratra.rave.agent.ds.IAgentContentChangeEvent;
import com.dorratra.rave.agent.ds.exception.ADataSourceCollectionException;
import com.dorratra.rave.exceptions.ACommException;
import com.dorratra.rave.spec.IContentChangeEvent;

/**
 * The steady collection state: it applies content changes to the cache and forwards them in
 * batches.
 */
public class ReadyForData extends AAgentDataSourceState {
	
	private static final long serialVersionUID = 1L;
	private static ReadyForData singletonState = new ReadyForData();
	
	public static AAgentDataSourceState getDataSourceState() {
		return singletonState;
	}
	
	@Override
	public IAgentDataSourceState transitionToState(final DataSourceListener dsCtx) throws ConnectionException, ACommException, ADataSourceCollectionException {
		super.transitionToState(dsCtx);
		
		// Entering this state announces a new scan to the server; the state stays as it is.
		return startScan(dsCtx);
	}
	
	//	---------------------- ---------------------- 
	//	-- MODSTATE: ReadyForData: start scan
	/**
	 * Notifies the server that a start scan has been reached
	 * @return null: the state stays ReadyForData
	 * @throws ConnectionException 
	 * @throws ACommException 
	 */
	private IAgentDataSourceState startScan(final DataSourceListener dsCtx) throws ConnectionException, ACommException {
		dsCtx.getWatchedAgentBean().startScan(dsCtx.getDSInstance());
		return null;
	}
		
	@Override
	public IAgentDataSourceState contentChangeEvent(final DataSourceListener dsCtx, final IAgentContentChangeEvent agentContentChangeEvent) throws ConnectionException, ACommException {
		// Update cache
		IRaveContentFullCache cache = dsCtx.getFullCache();
		IContentChangeEvent contentChangeEvent = agentContentChangeEvent.getContentChangeEvent();
		// The cache is updated before the event is buffered, so it reflects every change even when
		// nothing has been sent yet.
		if (contentChangeEvent.isDeletionEvent()) {			
			cache.remove(agentContentChangeEvent.getKey());
		} else {			
			cache.set(agentContentChangeEvent.getKey(), agentContentChangeEvent.getValue());
		}
		
		// Send values
		IContentChangeEvent[] buffer = dsCtx.bufferEvent(contentChangeEvent);
		if ( buffer != null ) {
			sendChangeEvents(dsCtx, buffer);
		}

		return null;
	}
			
	//	---------------------- ---------------------- 
	//	-- MODSTATE: ReadyForData: end of scan
	/**
	 * Sends the buffered change events and, if a commit is needed, writes the cache
	 * @return ReadyToCommit if a commit is needed, otherwise null
	 * @throws ConnectionException 
	 * @throws ACommException 
	 */
	@Override
	public IAgentDataSourceState endOfScan(final DataSourceListener dsCtx) throws ACommException, ConnectionException {
		// Flushes whatever remains buffered, so no change is left unsent at the end of a scan.
		IContentChangeEvent[] contentChangeEvents = dsCtx.getEventsBuffer();
		if ( contentChangeEvents != null ) {
			sendChangeEvents(dsCtx, contentChangeEvents);
		}

		// The cache is written before moving on, so the commit that follows covers data already
		// saved.
		if ( dsCtx.needToCommit() ) { // Save if requested
			dsCtx.writeCache();
			return ReadyToCommit.getDataSourceState();
		}
		return null;
	}

	//	---------------------- ---------------------- 
	//	-- MODSTATE: ReadyForData: send change events
	private final void sendChangeEvents(final DataSourceListener dsCtx, final IContentChangeEvent[] contentChangeEvents) throws ConnectionException, ACommException {
		// The guard avoids building the message when debug output is off.
		if (dsCtx.getFeedback().isDebugEnabled()) {
			dsCtx.getFeedback().debug("Sending ChangeDetector changes for data source " + dsCtx.getDSInstance());
		}
		
		dsCtx.getWatchedAgentBean().contentChangeEvent(contentChangeEvents);
		
		dsCtx.getFeedback().debug("Sent change(s)!");
	}
	
	//	---------------------- ---------------------- 
	//	-- MODSTATE: ReadyForData: Compatibility with serialization
	private Object readResolve() {			
		// return the singleton to preserve identity.
		return singletonState;
	}
}
