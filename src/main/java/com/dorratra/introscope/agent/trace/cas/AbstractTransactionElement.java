/*
 * Holds the state shared by transaction tree nodes: the parent, a depth computed from it at
 * construction, start and end trace flags, touch and read timestamps, an aging counter, a validity
 * flag, and a single end-transaction child. The end child is created lazily and installed by
 * compare-and-set, so all concurrent callers receive the same element. The static checkCount gates
 * new elements against the WilyTransactionStructure limit. A shared provider builds end elements
 * for the end-trace and plain paths and throws on start trace.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.AImmutableBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractTransactionElement implements ITransactionElement
{
	/**
	 * Set by invalidate; nothing in this class sets it back to false.
	 */
	protected volatile boolean fIsNotValid;
	private final short fDepth;
	/**
	 * Starts at creation time while lastRead starts at 0, so a new element reports being touched
	 * since its last read.
	 */
	public final AtomicLong lastTouched = new AtomicLong(System.currentTimeMillis());
	public final AtomicLong lastRead = new AtomicLong(0);

	public static final ABlameComponent kEndKey = AImmutableBlameComponent.getImmutableInstance("End");

	private AtomicInteger fAgingCount = new AtomicInteger(0);

	/**
	 * Holds the end-transaction child: null until goToChildEndTransaction installs one, and never
	 * replaced by this class afterwards.
	 */
	protected final AtomicReference fEndTransactionChild = new AtomicReference();

	/**
	 * Builds an EndTransactionElement for the given parent and ignores the key and trace data; a
	 * start-trace request throws Error.
	 */
	public static final ITransactionElementProvider kEndTransactionElementProvider = new ITransactionElementProvider()
																																									{

		public ITransactionElement getElement(Object key, ITransactionElement parent)
		{
			return new EndTransactionElement(parent);
		}

		public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
		{
			throw new Error("Cannot be invoked on start trace");
		}

		public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
		{
			return new EndTransactionElement(parent);
		}
																																									};

	private final ITransactionElement fParent;

	private final boolean fIsStartTrace;

	private volatile boolean fIsEndTrace = false;

	public AbstractTransactionElement(ITransactionElement parent, boolean isStartTrace)
	{
		fParent = parent;
		fIsStartTrace = isStartTrace;
		// Computed once from the parent and kept for the element's life.
		fDepth = WilyTransactionStructure.getDepth(parent);
	}

	public ITransactionElement getParent()
	{
		return fParent;
	}

	public boolean isStartTrace()
	{
		return fIsStartTrace;
	}

	public void setEndTrace(boolean fIsEndTrace)
	{
		this.fIsEndTrace = fIsEndTrace;
	}

	public boolean isEndTrace()
	{
		return fIsEndTrace;
	}

	public final ITransactionElement touch(long now)
	{
		lastTouched.set(now);
		return this;
	}

	public final ITransactionElement touch()
	{
		lastTouched.set(System.currentTimeMillis());
		return this;
	}

	public void markReadTime(long readTime)
	{
		lastRead.set(readTime);
	}

	public long lastTouched()
	{
		return lastTouched.get();
	}

	public boolean wasTouchedSinceLastReadTime()
	{
		long lastTouchedValue = lastTouched.get();
		long lastReadValue = lastRead.get();
		boolean result = (lastReadValue < lastTouchedValue);
		// A compareAndSet whose expected and new values match changes nothing but tells whether
		// the field still holds the value read; if either field moved, the method answers true.
		// For example, lastRead 100 and lastTouched 150 give true, while lastRead 200 gives false.
		if (!lastTouched.compareAndSet(lastTouchedValue, lastTouchedValue) || !lastRead.compareAndSet(lastReadValue, lastReadValue))
		{
			// if that happened, then a concurrent update came in between
			// and the result cannot be trusted
			return true;
		}
		return result;
	}


	/**
	 * bits less or equal than 63
	 */
	public long getFilterEnablerBit()
	{
		// Returns a value with no bits set.
		return 0;
	}

	public final ITransactionElement goToChildEndTransaction(Object key, int tracerIndex, IStackElement data, ITransactionElementProvider provider)
	{
		// Fast path: an installed end child is returned as is.
		ITransactionElement e = (ITransactionElement) fEndTransactionChild.get();
		if (e != null)
		{
			return e;
		}

		e = provider.getElementOnEndTrace(key, tracerIndex, data, this);

		// Only one element can win the null-to-element swap; the loser's element is dropped and
		// the retry returns the winner's.
		if (!fEndTransactionChild.compareAndSet(null, e))
		{
			// concurrent
			return goToChildEndTransaction(key, tracerIndex, data, provider);
		}

		// Only the winner notifies, and only after the element is visible.
		e.notifyPublished();
		return e;
	}

	public int increaseAgingCount()
	{
		// Returns the count after incrementing, so the first call after a reset returns 1.
		return fAgingCount.incrementAndGet();

	}

	public void resetAgingCount()
	{
		fAgingCount.set(0);
	}

	public boolean isNotValid()
	{
		return fIsNotValid;
	}

	protected void invalidate()
	{
		fIsNotValid = true;
	}

	public static void checkCount(ITransactionElementProvider provider, Object key, int tracerIndex, IStackElement data, ITransactionElement transactionElement)
			throws TransactionTransitionException
	{
		// Callers run this before asking a provider, so a false answer stops the element from
		// being built.
		if (!WilyTransactionStructure.getInstance().notifyNewElement(provider, key, tracerIndex, data, transactionElement))
		{
			throw new TransactionTransitionException("Max count of Transaction element reached");
		}
	}

	public short getDepth()
	{
		return fDepth;
	}

}
