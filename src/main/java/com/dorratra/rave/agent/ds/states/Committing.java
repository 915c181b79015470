/*
 * Commit step of a collection pass: entering it tells the watched agent bean to commit the data
 * source, commits the listener context, and hands back ReadyForData. A crash from a lost
 * connection, or with no cause, repeats the same commit instead of going through the base
 * recovery.
 */
package com.dorratra.rave.agent.ds.states;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.rave.agent.ds.DataSourceListener;
import com.dorratra.rave.agent.ds.exception.ADataSourceCollectionException;
import com.dorratra.rave.exceptions.ACommException;

public class Committing extends AAgentDataSourceState {
	
	private static final long serialVersionUID = 1L;
	private static Committing singletonState = new Committing();
	
	public static AAgentDataSourceState getDataSourceState() {
		return singletonState;
	}
	
	@Override
	public IAgentDataSourceState transitionToState(final DataSourceListener dsCtx) throws ConnectionException, ACommException, ADataSourceCollectionException {
		super.transitionToState(dsCtx);		
		return commit(dsCtx);		
	}

	//	---------------------- ---------------------- 
	//	-- MODSTATE: Committing: commit
	private IAgentDataSourceState commit(final DataSourceListener dsCtx) throws ConnectionException, ACommException {
		// The server side is committed before the local context, so a connection failure here
		// leaves the local commit undone and crash can retry both.
		dsCtx.getWatchedAgentBean().commit(dsCtx.getDSInstance());
		dsCtx.commit();
		
		return ReadyForData.getDataSourceState();
	}
	
	//	---------------------- ---------------------- 
	//	-- MODSTATE: Committing: crash
	@Override
	public IAgentDataSourceState crash(final DataSourceListener dsCtx, final Throwable ex) throws ConnectionException, ACommException, ADataSourceCollectionException {
		if (ex == null || ex instanceof ConnectionException) {
			dsCtx.notifyConnectionDeath();
			return commit(dsCtx);
		} else {	
			return super.crash(dsCtx, ex);
		}				
	}
	
	private Object readResolve() {			
		// return the singleton to preserve identity.
		return singletonState;
	}
}
