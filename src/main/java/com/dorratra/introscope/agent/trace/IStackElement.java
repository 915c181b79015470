/*
 * Exposes the state kept for one traced call on a thread's stack. This includes its parent
 * element, wall-clock start, finish and elapsed times, and stall marking. It also holds the
 * cursors into transaction elements, key-value storage and parameter callbacks, plus the
 * transaction collection status. It declares only the contract; all behavior lives in its
 * implementations.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface IStackElement {

    public void setNotTop(boolean notTop);

    public IStackElement getParent();

    public ITransactionElement getCursor();

    public void setCursor(ITransactionElement cursorAt);

    public boolean hasInvocationThrownException();

    public Thread getMyThread();

    public long getWallClockElapsedTime();

    public long getWallClockStartTime();

    /**
     * setStalled, isStalled and unsetStalled form one flag that can be set and cleared repeatedly.
     */
    public void setStalled();

    public boolean isStalled();

    public void unsetStalled();

    /**
     * The start cursors can be reached either by count and index through getStartCursorAt or
     * through an iterator.
     */
    public int getStartCursorsCount();

    public ITransactionElement getStartCursorAt(int i);

    public Iterator getStartCursorsIterator();

    /**
     * Untyped key-value storage attached to this element; put returns an Object alongside the
     * value it is given.
     */
    public Object get(String key);

    public Object put(String key, Object value);

    public String getComponentName();

    public long getWallClockFinishTime();

    public void addParameterCallbacks(Map newCallbackMap);

    public Map getParameterCallbacks(Map newCallbackMap);

    public boolean isNotTop();

    public void setParameterCallback(IInvocationDataParameterCallback _parameterCallback);

    public void markStartTransaction();

    public boolean hasFrontBoundary();

    public ITransactionElement getLastFrontendCursor();

    public ITransactionElement getStartTransactionElement();

    public void setStartTransactionElement(ITransactionElement _startTransactionElement);

    public void setLastFrontendCursor(ITransactionElement _lastFrontendCursor);

    public void setStartInstancePositionAt(int idx, int newPos);

    public int getStartInstancePositionAt(int idx);

    public List getTransactionInstanceList();

    public boolean isTransactionAborted();

    public TransactionCollectStatus getTransactionCollectionStatus();

    public void setTransactionCollectStatus(TransactionCollectStatus newValue);

    public IStallPoint getStallPoint();

    public void addAppMapSocketCursor(ITransactionElement running);

    public Iterator getAppMapSocketCursors();

    public void notifyStackElementOfNewCrossCorrelation(Object crossCoorelation);

}
