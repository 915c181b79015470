/*
 * Hands out an ITransactionCacheProvider, which resolves the current transaction cache and the top
 * of the stack.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionCacheProviderFactory {

	public ITransactionCacheProvider getProvider();
}
