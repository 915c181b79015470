package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Simple transaction filter that matches every call stack.
 */
public final class MatchAllTransactionSubscriptionFilter implements ITransactionSubscriptionFilter {

	@Override
	public boolean ITransactionTraceFilter_passesFilter(final TransactionComponentData root) {
		// Passes every root, including ones with no parameters.
		return true;
	}
}
