/*
 * Holds per-transaction state: an untyped key/value cache, the start transaction element and
 * collect status, pending and tail trace filters, a stall point, errors already seen, and front
 * and back boundary names. It also links to the invocation-data thread local and servlet support.
 * It pairs one method that registers invocation data with another that passes on new
 * cross-correlation data.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public interface ITransactionCache {

	/**
	 * Returns a raw List, so the compiler does not check element types.
	 */
	public List getTransactionInstanceList();

	public boolean isTransactionAborted();

	public Object putInCache(Object key, Object Value);

	public Object getFromCache(Object key);

	public TransactionCollectStatus getTransactionCollectionStatus();

	public void setTransactionCollectStatus(TransactionCollectStatus status);

	public ITransactionElement getStartTransactionElement();

	public void setStartTransactionElement(ITransactionElement element);

	public Map.Entry[] getPendingFilterArray();

	public Object[] getPendingFilterStatusArray();

	/**
	 * The filter entries and their statuses are set in one call, so both arrays are replaced
	 * together.
	 */
	public void setPendingFilterArray(Map.Entry[] pendingFilterArray, Object[] pendingFilterStatusArray);

	public ITransactionTraceFilter[] getfTailFilterArray();

	public void setfTailFilterArray(ITransactionTraceFilter[] fTailFilterArray);

	public IStallPoint getStallPoint();

	public int getThreadHashCode();

	/**
	 * Returns a raw HashSet, whose element type is unchecked.
	 */
	public HashSet getErrorsSeenInThisTxn();

	public void setFrontBoundary(String frontBoundary);

	public String getFrontend();

	public String getBackend();

	public void setEndBoundary(String endBoundary);

	public void incrementErrorMetric();

	/**
	 * Both unset methods take a regex, while the matching setters take a boundary string.
	 */
	public void unsetFrontBoundary(String regex);

	public void unsetEndBoundary(String regex);

	public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal();

	public void notifyStackElementOfNewCrossCorrelation(Object correlationData);

	public boolean isCorrelationIdWasInvoked();

	public void addStackElementForNotificationOnCrossCorrelation(InvocationData id);

	public void setServletSupport(InvocationData.ServletSupportClass servletSupport);

	public InvocationData.ServletSupportClass getServletSupport();

}
