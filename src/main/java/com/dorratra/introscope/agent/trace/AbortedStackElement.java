package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements an IStackElement that represents the implied stack for an
 * aborted transaction. This class has no state, and mostly implements
 * methods that either do nothing or that return null.
 * 
 *
 */
public class AbortedStackElement implements IStackElement
{

  /**
   * One shared stateless instance. Getters return null, 0 or false (isTransactionAborted
   * returns true), and setters ignore their arguments.
   */
  public final static IStackElement kInstance = new AbortedStackElement();
  
  public AbortedStackElement()
  {
  }

  public void setNotTop (boolean b)
  {
    
  }

  public IStackElement getParent ()
  {
    return (null);
  }

  public ITransactionElement getCursor ()
  {
    return null;
  }

  public void setCursor (ITransactionElement transactionElement)
  {
    // Do nothing
  }

  public boolean hasInvocationThrownException ()
  {
    return false;
  }

  public Thread getMyThread ()
  {
    return null;
  }

  public long getWallClockElapsedTime ()
  {
    return 0L;
  }

  public long getWallClockStartTime ()
  {
    return 0L;
  }

  public void setStalled ()
  {
    // Do nothing
  }

  public boolean isStalled ()
  {
    return false;
  }

  public void unsetStalled ()
  {
    // Do nothing
  }

  public int getStartCursorsCount ()
  {
    return 0;
  }

  public ITransactionElement getStartCursorAt (int j)
  {
    return null;
  }

  /**
   * Returns null rather than an empty iterator, so callers must check before iterating.
   */
  public Iterator getStartCursorsIterator ()
  {
    return null;
  }

  public Object get (String instanceVariableName)
  {
    return null;
  }

  public Object put (String instanceVariableName, Object instanceVariable)
  {
    return null;
  }

  public String getComponentName ()
  {
    return null;
  }

  public long getWallClockFinishTime ()
  {
    return 0;
  }

  public void addParameterCallbacks (Map parameterCallbacks)
  {
    // Do nothing
  }

  public Map getParameterCallbacks (Map parameterData)
  {
    return null;
  }

  public boolean isNotTop ()
  {
    return false;
  }

  public void setParameterCallback (IInvocationDataParameterCallback parameterCallback)
  {
    // Do nothing
  }

  public void markStartTransaction ()
  {
    // Do nothing
  }

  public boolean hasFrontBoundary ()
  {
    return false;  
  }

  public ITransactionElement getLastFrontendCursor ()
  {
    return null;
  }

  public void setLastFrontendCursor (ITransactionElement lastFrontendCursor)
  {
    // Do nothing
  }

  public void setStartInstancePositionAt (int startTrace, int i)
  {
    // Do nothing
  }

  public int getStartInstancePositionAt (int i)
  {
    return 0;
  }

  public List getTransactionInstanceList ()
  {
    return null;
  }

  /**
   * Reports true, since this element represents an aborted transaction.
   */
  public boolean isTransactionAborted ()
  {
    return (true);
  }

  public static IStackElement getInstance ()
  {
    return kInstance;
  }

  public TransactionCollectStatus getTransactionCollectionStatus ()
  {
    return null;
  }

  public void setTransactionCollectStatus (TransactionCollectStatus fTransactionCollectStatus)
  {
    
  }

  public ITransactionElement getStartTransactionElement ()
  {
    return null;
  }

  public void setStartTransactionElement (ITransactionElement transaction)
  {
    
  }

  public IStallPoint getStallPoint ()
  {
    return null;
  }

  public void addAppMapSocketCursor (ITransactionElement cursorElement)
  {
    
  }

  /**
   * Returns null rather than an empty iterator, as getStartCursorsIterator does.
   */
  public Iterator getAppMapSocketCursors ()
  {
    return null;
  }

  public void notifyStackElementOfNewCrossCorrelation (Object variableName)
  {
    
  }

}
