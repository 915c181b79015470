package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.InformationNotAvailableException;

/**
 * Interface used for reporting the CPU consumed by an operation.
 */
public interface ICpuUsageReporter 
{
	/**
	 * Returns the CPU used by an operation.
	 * For example, this could be the CPU used during the current 
	 * thread's execution.
	 * 
	 * This method should never block or do any synchronization 
	 * that could delay its return, and should throw an 
	 * InformationNotAvailableException
	 * if this option isn't available at that time.
	 * 
	 * @return The CPU usage for the operation.
	 * @throws InformationNotAvailableException If
	 * CPU information is not yet available.
	 */
	long ICpuUsageReporter_getCpuUsage() 
		throws InformationNotAvailableException;
	
	/** 
	 * Returns true if CPU usage can be reported.
	 * 
	 * @return true If CPU time is available.
	 */
	boolean ICpuUsageReporter_isCpuUsageSupported();
}
