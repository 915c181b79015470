/*
 * Hand-off between the end of a scan and the commit: entering it reports endOfScan for the data
 * source to the watched agent bean and returns Committing as the next state. It overrides no
 * event, so content changes or a further endOfScan here fail in the base class.
 */
package com.dorratra.rave.agent.ds.states;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.rave.agent.ds.DataSourceListener;
import com.dorratra.rave.agent.ds.exception.ADataSourceCollectionException;
import com.dorratra.rave.exceptions.ACommException;

public class ReadyToCommit extends AAgentDataSourceState {	
	
	private static final long serialVersionUID = 1L;	
	private static ReadyToCommit singletonState = new ReadyToCommit();
	
	public static AAgentDataSourceState getDataSourceState() {
		return singletonState;
	}
	
	@Override
	public IAgentDataSourceState transitionToState(final DataSourceListener dsCtx) throws ConnectionException, ACommException, ADataSourceCollectionException {
		super.transitionToState(dsCtx);		
		dsCtx.getWatchedAgentBean().endOfScan(dsCtx.getDSInstance());
		return Committing.getDataSourceState();
	}
	
	//	---------------------- ---------------------- 
	//	-- MODSTATE: ReadyToCommit: Compatibility with serialization
	private Object readResolve() {			
		// return the singleton to preserve identity.
		return singletonState;
	}	
}
