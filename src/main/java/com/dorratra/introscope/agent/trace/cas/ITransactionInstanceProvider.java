/*
 * Receives offers of transaction-instance elements when a trace starts or ends. Each offer carries
 * the trace metric type, the stack element and the current transaction cursor element. It also
 * exposes an active flag and a hook that suggests ending a trace.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

public interface ITransactionInstanceProvider {

	public boolean isActive();

	public void offerNewTransactionInstanceElementOnStartTrace(int traceMetricType, IStackElement stackElement,
			ITransactionElement transactionCursorElement);

	public void offerNewTransactionInstanceElementOnEndTrace(int traceMetricType, IStackElement stackElement,
			ITransactionElement transactionCursorElement);

	public void suggestEndTrace(int traceMetricType, IStackElement stackElement, ITransactionElement transactionCursorElement);

}
