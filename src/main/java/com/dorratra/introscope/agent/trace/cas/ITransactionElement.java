/*
 * Node in a transaction tree that links to a parent and to children. Its goTo methods move to a
 * child element when a trace starts or ends, and each returns an ITransactionElement. The node
 * also keeps touch and read timestamps, error, stall and fault subscribers, a filter enabler bit,
 * a depth and validity flags.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;

public interface ITransactionElement {

	public void notifyPublished();

	public ITransactionElement getParent();

	public Iterator iterateChildren();

	public int countChildren();

	public boolean isLastInTransaction();

	//Returns the new current valid element
	public ITransactionElement goToChild(Object tunnel, ITransactionElementProvider provider);

	/**
	 * The start and end variants also take the trace metric type and the stack element. The plain
	 * goToChild overloads take either only the tunnel and provider, or the tunnel, stack element
	 * and provider.
	 */
	public ITransactionElement goToChildStartTransaction(Object tunnel, int traceMetricType, IStackElement stackElement,
			ITransactionElementProvider provider);

	public ITransactionElement goToChildEndTransaction(Object tunnel, int traceMetricType, IStackElement stackElement,
			ITransactionElementProvider provider);

	public void terminateTransaction(String message);

	public boolean hasChildren();

	public ITransactionElement goToChild(Object tunnel, IStackElement stackElement, ITransactionElementProvider provider);

	public IErrorSubscriber getErrorSubscriber();

	public IStallSubscriber getStallSubscriber();

	public IFaultSubscriber getFaultSubscriber();

	/**
	 * Both touch overloads return an ITransactionElement rather than void, so callers can use the
	 * returned element.
	 */
	public ITransactionElement touch(long timestamp);

	public ITransactionElement touch();

	public void markReadTime(long timestamp);

	public boolean wasTouchedSinceLastReadTime();

	public long lastTouched();

	public ITransactionElement getNextOnEndTransaction();

	public long getFilterEnablerBit();

	public void notifyRemoved();

	public boolean isNotValid();

	public short getDepth();
}
