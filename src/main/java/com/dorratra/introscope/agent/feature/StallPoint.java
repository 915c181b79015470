/*
 * Holds, for one thread, the stack element currently being tracked and the time a stall was last
 * reported; both fields are volatile, so writes from one thread are visible to others that read
 * them.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;

public class StallPoint implements IStallPoint{
	
	private volatile IStackElement fInvocationData;
	/**
	 * 0 means no stall has been reported for the current element.
	 */
	private volatile long fLastReportedStallTime;

	public StallPoint(IStackElement data)
	{
		fInvocationData = data;
	}
	
	public StallPoint()
	{
		
	}
	
	public void updateLastReportedStallTime(long lastReportedStallTime)
	{
		fLastReportedStallTime = lastReportedStallTime;
	}
	
	public IStackElement setInvocationData(IStackElement data)
	{
		// Returns the value just assigned, so passing null yields null.
		return fInvocationData = data;
	}	

	public long getLastReportedStallTime()
	{
		return fLastReportedStallTime;
	}
	
	public IStackElement getData()
	{
		return fInvocationData;
	}	
}
