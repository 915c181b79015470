/*
 * Receives control calls arriving through an async message pipe and forwards each one to the
 * connection manager. startSendingData and close switch data sending on and off. The actual agent
 * name is passed on, and reporting-state, metric-shutoff and trace-filter updates are relayed to
 * the manager's observers. handleAckRefreshConnection does nothing.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The agent side of a MessageChanel used by the EM to tell the agent to change
 * its name etc.
 */
class AsyncAgentControlChannel extends AAsyncMessagePipeEndpoint implements IAsyncAgentControlChannel {


	final private IsengardServerConnectionManager fConnectionManager;

	public AsyncAgentControlChannel(IsengardServerConnectionManager cm, PostOffice po) throws InvalidIsengardInterface {
		super(po, IAsyncAgentControlChannel.class);
		fConnectionManager = cm;

		// hold data until startSendingData is called
		fConnectionManager.setStartSendingData(false);

	}

	public void startSendingData() {
		fConnectionManager.setStartSendingData(true);
	}


	public void handleAckRefreshConnection() {
	}

	public void setActualName(String actualAgentName) {
		fConnectionManager.handleReceiveActualAgentName(actualAgentName);

	}

	public void setReportingState(boolean isEnabled) {
		fConnectionManager.tellObserversAboutEnablingChange(isEnabled);

	}

	public void setMetricShutoff(AgentMetric metric, boolean isOff) {

		fConnectionManager.tellObserversAboutMetricShutoff(metric, isOff);

	}

	public void updateTTFilter(	ITransactionTraceFilter filter, boolean isDelta) {
		fConnectionManager.tellObserversToUpdateTTFilter(filter, isDelta);

	}

	
	public void close() {
		// make sure we send nothing else.
		fConnectionManager.setStartSendingData(false);
		super.close();
		
	}
	
}
