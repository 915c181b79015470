package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Correlation data carried across processes. Increment, decrement and mark each take another
 * instance and a feedback channel.
 */
public interface ICrossProcessData 
{
	/**
	 * @return the correlation ID
	 */
	public String getCorrelationID();
	
	/**
	 * @return the sequence number
	 */
	public int getSequence();
	
	public void incrementCrossProcessData(ICrossProcessData processData, IModuleFeedbackChannel feedbackChannel);
	
	public void decrementCrossProcessData(ICrossProcessData processData, IModuleFeedbackChannel feedbackChannel);
	
	/**
	 * Should sympathetic sampling occur? 
	 */
	public boolean isMarkedForSympatheticCrossJVMTracing();
	
	/**
	 * Marks for sympathetic sampling
	 */
	public void markForSympatheticCrossJVMTracing(ICrossProcessData processData, IModuleFeedbackChannel feedbackChannel);
	
	public int getReportingMark();
}
