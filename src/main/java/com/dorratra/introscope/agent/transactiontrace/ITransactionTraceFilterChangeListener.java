/*
 * Callbacks notified when session transaction trace filters change: one filter added, one removed,
 * or a reset signaled.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

public interface ITransactionTraceFilterChangeListener
{
	public void sessionFilterAdd(ITransactionTraceFilter filter);
	public void sessionFilterRemove(ITransactionTraceFilter filter);
	public void sessionFilterReset();
}
