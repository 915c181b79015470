package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

/**
 * A set of functions relating to the annotation of the blame stack.
 * They take the basic metric lookup methods available in a TransactionData and apply them to the interior of the cas or blamestack, localizing
 * the metaphor to that datastructure. So we can use terms like "StackElement" instead of trace, which is more aligned with what the cas is doing.
 * 
 * To annotate stack elements generally two arguments are needed. The InvocationData and the IStackElement. The InvocationData becomes an initialization
 * and deinitialization argument that is passed into the TimedStackElement, so that invariant components of the metric name are considered only once.
 */
public interface IBlameStackAnnotator {
	/**
	 * Every overload takes annotationPropertiesName first, typed Object rather than String. The
	 * remaining arguments vary: a LazyMetricNameProvider to build the name later, an
	 * ITransactionElement bridge, and InvocationData.
	 */
	public void annotateBlameStack(Object annotationPropertiesName, LazyMetricNameProvider metricNameProvider);
	public void annotateBlameStack(Object annotationPropertiesName, LazyMetricNameProvider metricNameProvider, InvocationData invocationData);
	public void annotateBlameStack(Object annotationPropertiesName, InvocationData invocationData);
	public void annotateBlameStack(Object annotationPropertiesName, LazyMetricNameProvider metricNameProvider, ITransactionElement bridge, InvocationData invocationData);
	public void annotateBlameStack(Object annotationPropertiesName, ITransactionElement bridgeElement, InvocationData invocationData);
	/**
	 * The only overload that takes a concrete IStackElement and no InvocationData.
	 */
	public void annotateBlameStack(Object annotationPropertiesName, ITransactionElement bridgeElement,  IStackElement stackElement);
}
