/*
 * Callback through which each reported transaction's component data is passed to a listener.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface ITransactionTraceListener {
	public void ITransactionTraceListener_reportTransaction(TransactionComponentData txData);
}
