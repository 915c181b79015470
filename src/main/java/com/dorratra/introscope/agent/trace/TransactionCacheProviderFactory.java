/*
 * Hands out a single transaction cache provider created at class initialization; every factory
 * instance and every call to getProvider returns that same object.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;

public class TransactionCacheProviderFactory implements ITransactionCacheProviderFactory
{
	private static final ITransactionCacheProvider  kTransactionCacheProvider = new TransactionCacheProvider();
	
	@Override
	public ITransactionCacheProvider getProvider()
	{
		return kTransactionCacheProvider;
	}
}
