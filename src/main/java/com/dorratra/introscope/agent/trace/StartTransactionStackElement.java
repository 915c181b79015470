package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Placeholder stack element marking the start of a transaction. It holds no
 * data: every accessor returns an empty value and every mutator does nothing.
 */
public class StartTransactionStackElement implements IStackElement
{
	/**
	 * A single stateless shared instance; since it holds no fields, it can be returned to any
	 * number of callers.
	 */
	public static final IStackElement kInstance = new StartTransactionStackElement();
	
	/**
	 * Does nothing.
	 */
	public void setNotTop(boolean b)
	{
	}
	
	/**
	 * No parent, as this is the top-level invocation element.
	 */
	public IStackElement getParent()
	{
		// Null marks the bottom of the stack; walkers that follow getParent stop here.
		return null;
	}

	/**
	 * No cursor; always returns null.
	 */
	public ITransactionElement getCursor()
	{
		return null;
	}
	
	/**
	 * Does nothing.
	 */
	public void setCursor(ITransactionElement cursor)
	{
	}		
	
	/**
	 * @return always false.
	 */
	public boolean hasInvocationThrownException()
	{
		return false;
	}
	
	/**
	 * @return always null.
	 */
	public Thread getMyThread()
	{ 
		return null; 
	}
	
	/**
	 * Does nothing.
	 */
	public void setStalled(){}
	
	/**
	 * returns false
	 */
	public boolean isStalled()
	{
		return false;
	}
	/**
	 * Does nothing.
	 */
	public void unsetStalled()
	{
	}
	
	/**
	 * returns 0
	 */
	public int getStartCursorsCount()
	{
		return 0;
	}	
	
	/**
	 * returns null
	 */
	public ITransactionElement  getStartCursorAt(int index)
	{
		return null;
	}
	
	/**
	 * returns null
	 */
	public Iterator getStartCursorsIterator()
	{
		// Returns null rather than an empty iterator, so callers must check for null before
		// iterating.
		return null;
	}
	
	/**
	 * returns null
	 */
	public Object get(String key) 
	{
		// Nothing is stored: put discards the value and get always returns null, even straight
		// after a put.
		return null;
	}
	
	/**
	 * returns null
	 */
	public Object put(String key, Object value) 
	{
		return null;
	}
	
	/**
	 * returns null
	 */
	public String getComponentName()
	{
		return null;
	}
	
	/**
	 * returns 0
	 */
	public long getWallClockFinishTime()
	{
		// All three times are 0, so any elapsed-time arithmetic on this element yields 0.
		return 0;
	}

	/**
	 * returns 0
	 */
	public long getWallClockStartTime() {
		return 0;
	}
	
	/**
	 * returns 0
	 */
	public long getWallClockElapsedTime() {
		return 0;
	}
	
	/**
	 * Does nothing.
	 */
	public void addParameterCallbacks(Map newParameters)
	{
	}
	
	/**
	 * returns null
	 */
	public Map getParameterCallbacks(Map oldParameters)
	{
		// The oldParameters argument is ignored and null is returned, not the map passed in.
		return null;
	}
	
	/**
	 * always returns false, since this is the top-level stack element.
	 */
	public boolean isNotTop()
	{
		// Always false, since setNotTop never changes any state.
		return false;
	}
	
	/**
	 * Does nothing.
	 */
	public void setParameterCallback(IInvocationDataParameterCallback invocationDataCallback)
	{		
	}

	/**
	 * Does nothing.
	 */
	public void markStartTransaction()
	{
	}
	
	/**
	 * returns false
	 */
	public boolean hasFrontBoundary()
	{
		return false;
	}
	
	/**
	 * returns null
	 */
	public ITransactionElement getLastFrontendCursor()
	{
		return null;
	}
	
	/**
	 * Does nothing.
	 */
	public void setLastFrontendCursor(ITransactionElement frontendCursor)
	{
	}
	
	/**
	 * Does nothing.
	 */
	public void setStartInstancePositionAt(int pos, int state)
	{
	}
	
	/**
	 * returns 0
	 */
	public int getStartInstancePositionAt(int state)
	{
		return 0;
	}
	
	/**
	 * returns null
	 */
	public List getTransactionInstanceList()
	{ 
		// Returns null rather than an empty list, so callers must check before iterating.
		return null;  
	}
	
	/**
	 * returns false
	 */
	public boolean isTransactionAborted()
	{
		return false;
	}

	/**
	 * returns the shared instance of this object
	 */
	public static IStackElement getInstance() {
		return kInstance;
	}

	/**
	 * returns null
	 */
	public TransactionCollectStatus getTransactionCollectionStatus() 
	{
		return null;
	}

	/**
	 * Does nothing.
	 */
	public void setTransactionCollectStatus(TransactionCollectStatus status) 
	{
	}
	
	/**
	 * returns null
	 */
	public ITransactionElement getStartTransactionElement()
	{
		return null;
	}
	
	/**
	 * Does nothing.
	 */
	public void setStartTransactionElement(ITransactionElement element)
	{
	}
	
	/**
	 * returns null
	 */
	public IStallPoint getStallPoint()
	{
		return null;
	}
	
	/**
	 * Does nothing.
	 */
	public void addAppMapSocketCursor(ITransactionElement cursorElement)
	{
	}
	
	/**
	 * returns null
	 */
	public Iterator getAppMapSocketCursors()
	{
		return null;
	}
	
	/**
	 * Does nothing.
	 */
	public void notifyStackElementOfNewCrossCorrelation(Object cacheKey)
	{
	}
}
