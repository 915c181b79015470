package com.dorratra.rave.server.api;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.rave.exceptions.ACommException;
import com.dorratra.rave.spec.IContentChangeEvent;
import com.dorratra.rave.spec.IDataSourceInstance;

/**
 * The server's side of one agent: it receives the scans of the agent's data sources. A data source
 * is announced by newDS; each scan is startScan, the change events, endOfScan and commit; crash
 * drops a scan that the agent abandoned.
 */
public interface IWatchedAgent extends IMessageService {

	/**
	 * The announcement comes before any scan of that data source.
	 */
	void newDS(IDataSourceInstance dataSourceInstance) throws ConnectionException, ACommException;

	void startScan(IDataSourceInstance dataSourceInstance) throws ConnectionException, ACommException;

	/**
	 * Carries the events sent between startScan and endOfScan of a scan.
	 */
	void contentChangeEvent(IContentChangeEvent[] contentChangeEvents) throws ConnectionException, ACommException;

	void endOfScan(IDataSourceInstance dataSourceInstance) throws ConnectionException, ACommException;

	/**
	 * Follows endOfScan and completes the scan.
	 */
	void commit(IDataSourceInstance dataSourceInstance) throws ConnectionException, ACommException;

	/**
	 * Sent in place of endOfScan and commit when the agent abandons a scan.
	 */
	void crash(IDataSourceInstance dataSourceInstance) throws ConnectionException, ACommException;
}
