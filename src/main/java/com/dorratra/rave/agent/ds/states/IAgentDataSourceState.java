/*
 * Contract for the data-source collection states: each event method takes the listener context,
 * acts on it, and returns the state to move to, with transitionToState run on entry to a state.
 * Being Externalizable, a state can be written to and read from an object stream.
 */
package com.dorratra.rave.agent.ds.states;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.rave.agent.ds.DataSourceListener;
import com.dorratra.rave.agent.ds.IAgentContentChangeEvent;
import com.dorratra.rave.agent.ds.exception.ADataSourceCollectionException;
import com.dorratra.rave.exceptions.ACommException;

import java.io.Externalizable;

/**
 * The states that the data source can be under while inspecting.
 *
 */
public interface IAgentDataSourceState extends Externalizable {
	// AGENT -> NETWORK -> SERVER -> DS
	// For State design pattern
	public static final int kAgent = 0;
	public static final int kNetwork = 1;
	public static final int kServer = 2;
	public static final int kDataSource = 3;
		 
	/**
	 * These strings equal the names of the transitionToState and crash methods.
	 */
	public static final String kTransitionToState = "transitionToState";
	public static final String kCrash = "crash";
		
	IAgentDataSourceState crash(DataSourceListener dsCtx, final Throwable ex) throws ACommException, ADataSourceCollectionException, ConnectionException;

	IAgentDataSourceState transitionToState(final DataSourceListener dsLiCtx) throws ACommException, ADataSourceCollectionException, ConnectionException;
	
	IAgentDataSourceState contentChangeEvent(final DataSourceListener dsCtx, final IAgentContentChangeEvent agentContentChangeEvent) throws ACommException, ADataSourceCollectionException, ConnectionException;

	IAgentDataSourceState endOfScan(final DataSourceListener dsCtx) throws ACommException, ADataSourceCollectionException, ConnectionException;
}
