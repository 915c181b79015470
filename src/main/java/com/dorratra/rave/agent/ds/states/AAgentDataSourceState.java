/*
 * Default behaviour shared by the singleton data-source states: each event method rejects the call
 * unless a subclass overrides it, and transitionToState records the state on the listener context.
 * crash maps a failure to a recovery action on that context according to the exception's type. The
 * states hold no fields, so serialization writes and reads nothing, and subclasses pair this with
 * readResolve to keep one instance per state.
 */
package com.dorratra.rave.agent.ds.states;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.rave.agent.ds.DataSourceListener;
import com.dorratra.rave.agent.ds.IAgentContentChangeEvent;
import com.dorratra.rave.agent.ds.exception.ADataSourceCollectionException;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;
import com.dorratra.rave.exceptions.ACommException;
import com.dorratra.rave.exceptions.InvalidMessageInStateException;
import com.dorratra.rave.exceptions.ServerInternalError;
import com.dorratra.rave.exceptions.UnknownDataSourceException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AAgentDataSourceState implements IAgentDataSourceState {
	
	/**
	 * Only states that accept content changes override this; any other state turns the event into
	 * an InvalidMsgToDSStateException naming its own class.
	 */
	public IAgentDataSourceState contentChangeEvent(final DataSourceListener dsCtx, final IAgentContentChangeEvent agentContentChangeEvent) throws ACommException, ADataSourceCollectionException, ConnectionException {
		throw new InvalidMsgToDSStateException("The event contentChangeEvent() is not supported on the current state [" + this.getClass() + "]. Data Source: " + dsCtx.getDSInstance());
	}

	public IAgentDataSourceState endOfScan(final DataSourceListener dsCtx) throws ACommException, ADataSourceCollectionException, ConnectionException {
		throw new InvalidMsgToDSStateException("The event endOfScan() is not supported on the current state [" + this.getClass() + "]. Data Source: " + dsCtx.getDSInstance());
	}

	public IAgentDataSourceState crash(final DataSourceListener dsCtx, final Throwable ex) throws ACommException, ConnectionException, ADataSourceCollectionException {
		// A null cause reports the crash for this data source to the watched agent bean and
		// resumes in ReadyForData.
		if (ex == null) {
			dsCtx.getWatchedAgentBean().crash(dsCtx.getDSInstance());
			return ReadyForData.getDataSourceState();
		}		
	
		// A lost connection is announced on the context before the scan restart is forced.
		if (ex instanceof ConnectionException) {					
			dsCtx.notifyConnectionDeath();
			dsCtx.getFeedback().info("Restarting collection for data source " + dsCtx.getDSInstance() + " due to: " + ex.getMessage());
			dsCtx.getFeedback().verbose(ex);
			dsCtx.forceScanRestart();
		}
		
		if (ex instanceof UnknownDataSourceException || ex instanceof InvalidMessageInStateException) {
			dsCtx.getFeedback().info("Restarting collection for data source " + dsCtx.getDSInstance() + " due to: " + ex.getMessage());
			dsCtx.getFeedback().verbose(ex);
			dsCtx.forceCleanStart();
		}
		
		// An internal server error is not retried: it is logged and raised as
		// StopCollectionException.
		if (ex instanceof ServerInternalError) {			
			dsCtx.getFeedback().error("Server internal error for collection " + dsCtx.getDSInstance(), ex);
			throw new StopCollectionException("Server internal error: " + ex.getMessage());
		}
		
		dsCtx.getFeedback().error("Invalid exception!", ex);
		throw new InvalidMsgToDSStateException("This exception is not supported by the crash() method. Data Source: " + dsCtx.getDSInstance());
	}
	
	/**
	 * Subclasses call this first so the context holds the new state before they talk to the
	 * server; the null result names no follow-on state.
	 */
	public IAgentDataSourceState transitionToState(final DataSourceListener dsCtx) throws ACommException, ConnectionException, ADataSourceCollectionException {
		dsCtx.setState(this);
		
		return null;
	}
	
	@Override
	public String toString() {		
		return this.getClass().getName();
	}
	
    @Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { /* nothing to do */ }
    
    @Override
	public void writeExternal(ObjectOutput out) throws IOException { /* nothing to do */ }	
}
