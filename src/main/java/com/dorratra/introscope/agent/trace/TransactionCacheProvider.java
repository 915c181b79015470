/*
 * Gives each thread its own transaction cache, created lazily the first time that thread asks for
 * one. The cache holds real state only in its invocation-data thread local. Every other getter
 * returns null, false or zero, except the abort check, which returns true, and every setter,
 * boundary, counter and notification method does nothing. Callers therefore see an aborted
 * transaction with no cached values, filters, boundaries, stall point or servlet support, and
 * getTopOfStack reports no stack element.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TransactionCacheProvider implements ITransactionCacheProvider
{

	/**
	 * This is static, so all providers share one per-thread map. A thread's first get runs
	 * initialValue, and later gets on that thread return the same cache, never another thread's.
	 */
	static final ThreadLocal stack = new ThreadLocal(){ 
		public Object initialValue() { return new MyTransactionCache(); }
	};

	public ITransactionCache getCurrentCache()
	{
		return (ITransactionCache)stack.get();
	}

	private static class MyTransactionCache implements ITransactionCache
	{
		/**
		 * Created together with the cache, so each thread has its own instance, and
		 * getInvocationDataThreadLocal returns that same instance on every call.
		 */
		private final InvocationData.InvocationDataThreadLocal fInvocationDataThreadLocal = new InvocationData.InvocationDataThreadLocal();
		
		@Override
		public List getTransactionInstanceList()
		{
			return null;
		}

		@Override
		public boolean isTransactionAborted()
		{
			// Reports an abort unconditionally, whatever collect status was set earlier, because
			// setTransactionCollectStatus keeps nothing.
			return true;
		}

		@Override
		public Object putInCache(Object key, Object value)
		{
			// putInCache stores nothing and getFromCache returns null for every key, so a value
			// that is put cannot be read back.
			return null;
		}

		@Override
		public Object getFromCache(Object key)
		{
			return null;
		}

		@Override
		public TransactionCollectStatus getTransactionCollectionStatus()
		{
			return null;
		}

		@Override
		public void setTransactionCollectStatus(
				TransactionCollectStatus tcs)
		{
		}


		@Override
		public ITransactionElement getStartTransactionElement()
		{
			return null;
		}

		@Override
		public void setStartTransactionElement(ITransactionElement currentElement)
		{
		}

		public Map.Entry[] getfPendingFilterArray()
		{
			return null;
		}

		public void setfPendingFilterArray(Map.Entry[] fPendingFilterArray)
		{
		}

		@Override
		public ITransactionTraceFilter[] getfTailFilterArray()
		{
			return null;
		}

		@Override
		public void setfTailFilterArray(ITransactionTraceFilter[] fTailFilterArray)
		{
		}

		@Override
		public IStallPoint getStallPoint()
		{
			return null;
		}

		@Override
		public int getThreadHashCode()
		{
			// Every thread gets 0, so this value cannot tell threads apart.
			return 0;
		}

		@Override
		public HashSet getErrorsSeenInThisTxn() {
			return null;
		}

		@Override
		public void setFrontBoundary(String frontend) {
			
		}

		@Override
		public String getFrontend() {
			return null;
		}

		@Override
		public String getBackend() {
			return null;
		}

		@Override
		public void setEndBoundary(String backend) {
			
		}

		@Override
		public void incrementErrorMetric() {
			
		}

		@Override
		public void unsetFrontBoundary(String frontend) {
			
		}

		@Override
		public void unsetEndBoundary(String backend) {
			
		}

		@Override
		public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal()
		{
			return fInvocationDataThreadLocal;
		}

		@Override
		public void setServletSupport(
				InvocationData.ServletSupportClass servletSupport) {
			
		}

		@Override
		public InvocationData.ServletSupportClass getServletSupport() {
			return null;
		}

		@Override
		public Map.Entry[] getPendingFilterArray() {
			return null;
		}

		@Override
		public Object[] getPendingFilterStatusArray() {
			return null;
		}

		@Override
		public void setPendingFilterArray(Map.Entry[] pendingFilterArray,
				Object[] pendingFilterStatusArray) {
			
		}

		@Override
		public void notifyStackElementOfNewCrossCorrelation(
				Object correlationId) {
		}

		@Override
		public void addStackElementForNotificationOnCrossCorrelation(
				InvocationData invocationData) {
			
		}

		@Override
		public boolean isCorrelationIdWasInvoked() {
			// Returns false on every call; the two cross-correlation methods above record nothing
			// that could change it.
			return false;
		} 
	}


	@Override
	public IStackElement getTopOfStack()
	{
		// Returns null on every thread; the per-thread caches are not consulted.
		return null;
	}
}
