/*
 * Entry point for transaction tracking. A trace start or end is submitted with a tunnel object,
 * the trace metric type, the stack element and an element provider, and each call returns an
 * ITransactionElement. First starts go through submitStartTransaction; the submitNext methods also
 * take an existing element. Overloads optionally add an instance provider and a metric updater.
 * The structure also counts transactions and registers event listeners.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;

public interface ITransactionStructure {

	/**
	 * This is the shortest start overload; the longer ones add an ITransactionInstanceProvider, an
	 * IMetricUpdater, or both.
	 */
	public ITransactionElement submitStartTransaction(Object tunnel, int traceMetricType, IStackElement stackElement,
			ITransactionElementProvider provider);

	public ITransactionElement submitStartTransaction(Object tunnel, int traceMetricType, IStackElement stackElement,
			ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider);

	public ITransactionElement submitStartTransaction(Object tunnel, int traceMetricType, IStackElement stackElement,
			ITransactionElementProvider provider, IMetricUpdater metricUpdater);

	public ITransactionElement submitStartTransaction(Object tunnel, int traceMetricType, IStackElement stackElement,
			ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider, IMetricUpdater metricUpdater);

	/**
	 * Ending takes a start element and the stack data, but no tunnel or provider.
	 */
	public ITransactionElement submitEndTransaction(ITransactionElement start, int traceMetricType, IStackElement stackElement);

	/**
	 * Takes an element argument in addition to the start arguments, and offers the same four
	 * overload combinations as submitStartTransaction.
	 */
	public ITransactionElement submitNextStartTransaction(Object tunnel, ITransactionElement element, int traceMetricType,
			IStackElement stackElement, ITransactionElementProvider provider);

	public ITransactionElement submitNextStartTransaction(Object tunnel, ITransactionElement element, int traceMetricType,
			IStackElement stackElement, ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider);

	public ITransactionElement submitNextStartTransaction(Object tunnel, ITransactionElement element, int traceMetricType,
			IStackElement stackElement, ITransactionElementProvider provider, IMetricUpdater metricUpdater);

	public ITransactionElement submitNextStartTransaction(Object tunnel, ITransactionElement element, int traceMetricType,
			IStackElement stackElement, ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider,
			IMetricUpdater metricUpdater);

	/**
	 * Of the four end overloads, only the longest takes a terminateParents flag, and it requires
	 * both the instance provider and the metric updater.
	 */
	public ITransactionElement submitNextEndTransaction(Object tunnel, ITransactionElement element, int traceMetricType,
			IStackElement stackElement,
			ITransactionElementProvider provider);

	public ITransactionElement submitNextEndTransaction(Object tunnel, ITransactionElement element, int traceMetricType,
			IStackElement stackElement,
			ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider);

	public ITransactionElement submitNextEndTransaction(Object tunnel, ITransactionElement element, int traceMetricType,
			IStackElement stackElement,
			ITransactionElementProvider provider, IMetricUpdater metricUpdater);

	public ITransactionElement submitNextEndTransaction(Object tunnel, ITransactionElement element, int traceMetricType,
			IStackElement stackElement,
			ITransactionElementProvider provider, ITransactionInstanceProvider instanceProvider, IMetricUpdater metricUpdater,
			boolean terminateParents);

	public int getTransactionsCount();

	public void registerTxnEventListener(ITransactionEventListener listener);

}
