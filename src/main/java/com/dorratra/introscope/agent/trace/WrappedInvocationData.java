/*
 * Presents an InvocationData as an IStackElement by forwarding almost every call straight to the
 * wrapped object, so reads and writes through the wrapper act on the same data that
 * getInvocationData exposes. Only two pieces of state belong to the wrapper itself: a parent link
 * to another stack element and a not-top flag. Neither is passed to the wrapped data, so two
 * wrappers around one InvocationData can hold different parents and flags while sharing everything
 * else.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A thin veneer over an {@link InvocationData}.
 */
public final class WrappedInvocationData implements IStackElement {

    /**
     * Fixed at construction. The constructor does not check for null, so a null here shows up as a
     * NullPointerException on the first forwarded call, not at creation.
     */
    private final InvocationData fData;
    /**
     * Volatile, so a flag set by one thread is visible to a later isNotTop call on another thread.
     * It starts false, meaning the element counts as top until setNotTop(true) is called.
     */
    private volatile boolean fNotTop;
    /**
     * Unlike fNotTop, this is neither volatile nor synchronized, so a parent set on one thread has
     * no visibility guarantee for readers on other threads; it starts as null.
     */
    private IStackElement fParent;

    public WrappedInvocationData(InvocationData data)
    {
        fData = data;
    }

    /** 
     * Exposes the InvocationData wrapped by this WrappedInvocationData.
     */
    public InvocationData getInvocationData()
    {
        return fData;
    }

	public void addAppMapSocketCursor(ITransactionElement cursorElement)
    {
        fData.addAppMapSocketCursor(cursorElement);
    }

    public void addParameterCallbacks(Map parameterCallbacks)
    {
        fData.addParameterCallbacks(parameterCallbacks);
    }

    public Object get(String key)
    {
        return fData.get(key);
    }

    public Iterator getAppMapSocketCursors()
    {
        return fData.getAppMapSocketCursors();
    }

    public String getComponentName()
    {
        return fData.getComponentName();
    }

    public ITransactionElement getCursor()
    {
        return fData.getCursor();         
    }

    public ITransactionElement getLastFrontendCursor()
    {
        return fData.getLastFrontendCursor();
    }

    public Thread getMyThread()
    {
        return fData.getMyThread();
    }

    public Map getParameterCallbacks(Map callbackArrayRequest)
    {
        return fData.getParameterCallbacks(callbackArrayRequest);
    }

	/**
	 * Returns only the wrapper's own link, which is null until setParent is called.
	 */
	public IStackElement getParent() {
		return fParent;
	}

	public void setParent(IStackElement parent) {
		fParent = parent;
	}

	public IStallPoint getStallPoint()
    {
        return fData.getStallPoint();
    }

    public ITransactionElement getStartCursorAt(int pos) {
        return fData.getStartCursorAt(pos);
    }

    public int getStartCursorsCount() {
        return fData.getStartCursorsCount();
    }

    public Iterator getStartCursorsIterator()
    {
        return fData.getStartCursorsIterator();
    }

    public int getStartInstancePositionAt(int pos)
    {
        return fData.getStartInstancePositionAt(pos);
    }

	public ITransactionElement getStartTransactionElement()
    {
        return fData.getStartTransactionElement();
    }

	public TransactionCollectStatus getTransactionCollectionStatus()
    {
        return fData.getTransactionCollectionStatus();
    }

	public List getTransactionInstanceList()
    {
        return fData.getTransactionInstanceList();
    }

    /**
     * The three timing getters report what the wrapped data recorded, for example the wall-clock
     * start time stored by a tracer's startTrace.
     */
    public long getWallClockElapsedTime()
    {
        return fData.getWallClockElapsedTime();
    }

    public long getWallClockFinishTime()
    {
        return fData.getWallClockFinishTime();
    }

    public long getWallClockStartTime()
    {
        return fData.getWallClockStartTime();
    }

	public boolean hasFrontBoundary() {
		return fData.hasFrontBoundary();
	}

    public boolean hasInvocationThrownException()
    {
        return fData.hasInvocationThrownException();
    }

    public void setNotTop(boolean notTop)
    {
        fNotTop = notTop;
    }

	public boolean isNotTop() {
		return fNotTop;
	}

    public boolean isStalled()
    {
        return fData.isStalled();
    }

	public boolean isTransactionAborted()
    {
        return fData.isTransactionAborted();
    }

	public void markStartTransaction()
    {
        fData.markStartTransaction();
    }

	public void notifyStackElementOfNewCrossCorrelation(final Object correlationId)
    {
        fData.notifyStackElementOfNewCrossCorrelation(correlationId);
    }

	/**
	 * Like the other forwarding methods, this acts on the shared InvocationData rather than on the
	 * wrapper, so its effect is seen by every wrapper of that data.
	 */
	public Object put(String key, Object value)
    {
        return fData.put(key, value);
    }

	public void setCursor(ITransactionElement cursor)
    {
        fData.setCursor(cursor);
    }

	public void setLastFrontendCursor(ITransactionElement frontendCursor)
    {
        fData.setLastFrontendCursor(frontendCursor);
    }

    public void setParameterCallback(IInvocationDataParameterCallback cb)
    {
        fData.setParameterCallback(cb);
    }

    /**
     * Stall state lives in the wrapped data, so setStalled and unsetStalled through one wrapper
     * change what isStalled reports on any other wrapper of the same data.
     */
    public void setStalled()
    {
        fData.setStalled();
    }

	public void setStartInstancePositionAt(int position, int startTracerIndex)
    {
        fData.setStartInstancePositionAt(position, startTracerIndex);
    }

	public void setStartTransactionElement(ITransactionElement currentElement)
    {
        fData.setStartTransactionElement(currentElement);
    }

	public void setTransactionCollectStatus(TransactionCollectStatus tcs)
    {
        fData.setTransactionCollectStatus(tcs);
    }

    public void unsetStalled()
    {
        fData.unsetStalled();
    }

}
