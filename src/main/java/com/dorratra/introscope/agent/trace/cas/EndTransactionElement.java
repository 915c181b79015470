/*
 * A leaf node that marks the end of a transaction path. It has no children, each navigation call
 * returns null, and touch, read marking and publish notices do nothing. It always reports being
 * touched since its last read, gives a last-touched time of Long.MAX_VALUE, and has a depth one
 * more than its parent's.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EndTransactionElement implements ITransactionElement
{

	static final String kEndKey = "<end>";

	/**
	 * Shared list whose iterator serves every instance's children; nothing here adds to it.
	 */
	static final List kNullChildren = new LinkedList();

	final ITransactionElement fParent;

	public EndTransactionElement(ITransactionElement parent)
	{
		fParent = parent;
	}

	public int countChildren()
	{
		return 0;
	}

	public ITransactionElement getParent()
	{
		return fParent;
	}

	public ITransactionElement goToChild(Object key, ITransactionElementProvider provider)
	{
		return null;
	}

	public Iterator iterateChildren()
	{
		return kNullChildren.iterator();
	}

	public boolean isLastInTransaction()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return getParent() + "-->(ETE)";
	}

	public ITransactionElement goToChildEndTransaction(Object key, int tracerIndex, IStackElement data,
			ITransactionElementProvider provider)
	{
		return null;
	}

	public ITransactionElement goToChildStartTransaction(Object key, int tracerIndex, IStackElement data,
			ITransactionElementProvider provider)
	{
		return null;
	}

	public void terminateTransaction(String endKey)
	{

	}

	public boolean hasChildren()
	{
		return false;
	}

	public ITransactionElement goToChild(Object keyToNextStep, IStackElement currentData,
			ITransactionElementProvider elementProvider)
	{

		return null;
	}

	public IErrorSubscriber getErrorSubscriber()
	{
		return null;
	}

	public IStallSubscriber getStallSubscriber()
	{
		return null;
	}

	public IFaultSubscriber getFaultSubscriber()
	{
		return null;
	}

	public ITransactionElement touch(long now)
	{
		return this;
	}

	public ITransactionElement touch()
	{
		return this;
	}

	public void markReadTime(long readTime)
	{

	}

	public boolean wasTouchedSinceLastReadTime()
	{
		return true;
	}

	public ITransactionElement getNextOnEndTransaction()
	{
		// Ending a transaction stays on this element.
		return this;
	}

	public long getFilterEnablerBit()
	{
		return 0;
	}

	public long lastTouched()
	{
		// Larger than any real timestamp.
		return Long.MAX_VALUE;
	}

	public void notifyPublished()
	{

	}

	public void notifyRemoved()
	{

	}

	public boolean isNotValid()
	{
		return false;
	}

	public short getDepth()
	{
		// Needs a non-null parent; a parent at depth 4 gives 5.
		return (short) (fParent.getDepth() + (short) 1);
	}

}
