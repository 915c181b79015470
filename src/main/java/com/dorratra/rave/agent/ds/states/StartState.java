/*
 * Opening state of a collection session: entering it replaces the cache with a new one, registers
 * the data source with the watched agent bean via newDS, and returns ReadyForData. A cache that
 * cannot be rebuilt stops the collection; a crash caused by a lost connection, or with no cause,
 * re-enters this state from the start.
 */
package com.dorratra.rave.agent.ds.states;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.rave.agent.ds.DataSourceListener;
import com.dorratra.rave.agent.ds.exception.ADataSourceCollectionException;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;
import com.dorratra.rave.exceptions.ACommException;

import java.io.IOException;

public class StartState extends AAgentDataSourceState {
	
	private static final long serialVersionUID = 1L;
	private static final StartState singletonState = new StartState();
	
	public static AAgentDataSourceState getDataSourceState() {		
		return singletonState;		
	}
	
	@Override
	public IAgentDataSourceState transitionToState(final DataSourceListener dsCtx) throws ConnectionException, ACommException, ADataSourceCollectionException {
		super.transitionToState(dsCtx);

		/*
		 * Erase cache for new session
		 */
		try {
			dsCtx.newCache();
		} catch (IOException e) {
			// The IOException is logged with its stack and rethrown as StopCollectionException
			// carrying its message.
			dsCtx.getFeedback().error("Failed to rewrite cache!", e);
			throw new StopCollectionException("Failed to rewrite cache! " + e.getMessage());
		}
		
		dsCtx.getWatchedAgentBean().newDS(dsCtx.getDSInstance());
		
		return ReadyForData.getDataSourceState();
	}
	
	//	---------------------- ---------------------- 
	//	-- MODSTATE: StartState: crash
	/**
	 * Only connection exceptions are handled, by restarting the session.
	 * @throws ADataSourceCollectionException 
	 * @throws ACommException 
	 */
	@Override
	public IAgentDataSourceState crash(final DataSourceListener dsCtx, final Throwable ex) throws ACommException, ConnectionException, ADataSourceCollectionException {				
		if (ex == null || ex instanceof ConnectionException) {			
			// Re-running the entry step rebuilds the cache and repeats newDS, so the session
			// restarts instead of resuming.
			return transitionToState(dsCtx);
		} else {		
			return super.crash(dsCtx, ex);
		}		
	}
	
	//	---------------------- ---------------------- 
	//	-- MODSTATE: StartState: Compatibility with serialization
	private Object readResolve() {			
		// return the singleton to preserve identity.
		return singletonState;
	}	
}
