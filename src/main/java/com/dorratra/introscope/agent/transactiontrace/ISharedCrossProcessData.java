package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * This interface contains the model for identifying
 * and collecting transaction-related correlation IDs.<p>
 * 
 * This is the basic data interface that will be shared between
 * appserver processes.  Correlation IDs are cross-app server IDs
 * that indicate the transaction lineage, both upstream and 
 * downstream.  (The sequence IDs associated with each correlation
 * ID help maintain the order of comletion.)<p>
 * 
 * This interface is implemented/adapted for each transport type.
 */
public interface ISharedCrossProcessData
{
	/**
	 * Sets the correlation ID from the specified correlId string.  This method
	 * is called by transport adapting code only. 
	 */
	void setCorrelationID(String correlationID);
	/**
	 * Returns the correlation ID associated with the cross process
	 * data.
	 * @return the correlationID
	 */
	String getCorrelationID();
	
	/**
	 * Combines the correlation ID with the original sequence ID
	 * to produce a new sequence ID that is propogated to the 
	 * other process. 
	 */
	SequenceId retrieveSeqIDforOutgoingProcess(IModuleFeedbackChannel feedback); 
	
	/**
	 * Instantiates the sequence ID with the correlationID with the	
	 * actual correlation ID and sets a default sequence ID.
	 */
	void createSeqID(); 
	
	/**
	 * Instantiates the sequence ID with the correlationID with the
	 * specified correlation ID and sets a default sequence ID.
	 * @param correlationId the correlationId to set
	 */
	void createSeqID(String correlationId);
	/**
	 * @return the sequenceId
	 */
	SequenceId getSeqID();	
	
	/**
	 * Checked by the sympathetic CrossJVM filter to decide whether an incoming call leg is traced.
	 */
	public boolean isMarkedForSympatheticCrossJVMTracing();
	
	/**
	 * Copy any relevant sympathetic CrossJVMMarkers from the source SharedCrossProcessData
	 * to this cross process data.
	 */
	public void markForSympatheticCrossJVMTracing(ISharedCrossProcessData source, IModuleFeedbackChannel feedback);

}
