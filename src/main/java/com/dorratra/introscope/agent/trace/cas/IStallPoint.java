package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

public interface IStallPoint {

	/**
	 * Updates the last reported stall time of this stall point
	 * 
	 * @param reportedTotalStallTime the total stall time from the stall point to report
	 */
	public void updateLastReportedStallTime(long reportedTotalStallTime);

	/**
	 * Gets the total stall time for this stall point
	 * @return long total stall time
	 */
	public long getLastReportedStallTime();

	/**
	 * Stores the invocation data for this stall point and returns a stack element.
	 */
	public IStackElement setInvocationData(IStackElement iData);
	public IStackElement getData();

}
