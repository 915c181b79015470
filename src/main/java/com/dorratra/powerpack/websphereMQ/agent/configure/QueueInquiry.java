/*
 * Reads one attribute of a local queue over PCF and records its current value as the "previous
 * value" in the shared QueueManagerProperties, marked "-No Change-" and "Not Changed".
 * setPreviousValue maps a property label to a queue attribute, sends an inquire-queue request and
 * turns the integer reply into readable text. It stores the properties object in a static field
 * before sending, so logFailure can record "Failed" for the same queue and property. logFailure
 * runs when the completion code is not OK or the send throws.
 */
package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;

import java.io.IOException;

/**
 * 
 * This class inquires for value of a property for a queue.
 * 
 *
 */
public class QueueInquiry {

	/**
	 * Assigned at the start of every setPreviousValue call and read only by logFailure, so it must
	 * be set before any failure path can run.
	 */
	private static QueueManagerProperties qmProp ;
	/**
	 * 
	 * This method inquires for the value of a property for a queue and sets it in queueManagerProperties 
	 * 
	 * @param qmProperties The queueManagerProperties object whose value needs to be set
	 * @param agent  PCF Agent
	 * @param propertyName The property for which value needs to be inquired
	 * @param queueName Name of the queue
	 */
	public static void setPreviousValue(QueueManagerProperties qmProperties, PCFMessageAgent agent, String propertyName, String queueName)
	{
		boolean result=true;
		String value=null;

		qmProp = qmProperties ;
		PCFMessage request = new PCFMessage (MQConstants.MQCMD_INQUIRE_Q);
		request.addParameter(MQConstants.MQCA_Q_NAME,queueName);
		// Restricting the inquiry to local queues means a queue of another type is not matched by
		// this request.
		request.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_LOCAL);
		if(propertyName.equalsIgnoreCase("Max queue depth"))
		{
			int[] attrs = {MQConstants.MQIA_MAX_Q_DEPTH};
			request.addParameter(MQConstants.MQIACF_Q_ATTRS, attrs);
		}
		
		else if(propertyName.equalsIgnoreCase("Shareability"))
		{
			int[] attrs = {MQConstants.MQIA_SHAREABILITY};
			request.addParameter(MQConstants.MQIACF_Q_ATTRS, attrs);
		}
		
		else if(propertyName.equalsIgnoreCase("Get Message"))
		{
			int[] attrs = {MQConstants.MQIA_INHIBIT_GET};
			request.addParameter(MQConstants.MQIACF_Q_ATTRS, attrs);
		}
		
		else if(propertyName.equalsIgnoreCase("Put Message"))
		{
			int[] attrs = {MQConstants.MQIA_INHIBIT_PUT};
			request.addParameter(MQConstants.MQIACF_Q_ATTRS, attrs);
		}
		else
		{
			// Any label other than the four matched ones (compared ignoring case) falls through to
			// the default input open option. The reply-parsing chain below repeats the same order,
			// so the attribute requested and the attribute read always agree.
			int[] attrs = {MQConstants.MQIA_DEF_INPUT_OPEN_OPTION};
			request.addParameter(MQConstants.MQIACF_Q_ATTRS, attrs);
		}
		try
		{
			PCFMessage[] responses = agent.send(request);
			// Only the first response is examined. A non-OK completion code records a failure
			// without an exception message.
			if((responses[0].getCompCode())==MQConstants.MQCC_OK)
			{
				
					if(propertyName.equalsIgnoreCase("Max queue depth"))
					{
						PCFParameter maxQDepth = responses[0].getParameter(MQConstants.MQIA_MAX_Q_DEPTH);
						value=maxQDepth.getValue().toString();
					}
					
					else if(propertyName.equalsIgnoreCase("Shareability"))
					{
						PCFParameter shareability = responses[0].getParameter(MQConstants.MQIA_SHAREABILITY);
						// The parameter value is parsed back to an int via its string form. Any
						// value other than shareable, such as not shareable, becomes "Non
						// shareable".
						if((Integer.parseInt(shareability.getValue().toString()))==MQConstants.MQQA_SHAREABLE)
							value="Shareable";
						else
							value="Non shareable";
					}
					
					else if(propertyName.equalsIgnoreCase("Get Message"))
					{
						PCFParameter inhibitGet = responses[0].getParameter(MQConstants.MQIA_INHIBIT_GET);
						if((Integer.parseInt(inhibitGet.getValue().toString()))==MQConstants.MQQA_GET_ALLOWED)
							value="Allowed";
						else
							value="Inhibited";
					}
					
					else if(propertyName.equalsIgnoreCase("Put Message"))
					{
						PCFParameter inhibitPut = responses[0].getParameter(MQConstants.MQIA_INHIBIT_PUT); 
						if((Integer.parseInt(inhibitPut.getValue().toString()))==MQConstants.MQQA_PUT_ALLOWED)
							value="Allowed";
						else
							value="Inhibited";
					}
					
					else
					{
					    PCFParameter description = responses[0].getParameter(MQConstants.MQIA_DEF_INPUT_OPEN_OPTION);
					    if((Integer.parseInt(description.getValue().toString()))==MQConstants.MQOO_INPUT_EXCLUSIVE)
					    	value="Input exclusive";
					    else
					    	value="Input shared";
					}
					
					// The record key is queueName concatenated with propertyName. If that key
					// already exists, setQMRecord keeps the earlier previous value and updates
					// only the current value and status.
					qmProperties.setQMRecord(queueName, "Queue", propertyName, value, "-No Change-" , "Not Changed");
			}
			
			else
			{
				logFailure(queueName, propertyName, null);
			}
		} catch (PCFException e) {
			logFailure(queueName, propertyName, e);
		}
		catch (MQException e) {
			logFailure(queueName, propertyName, e);
		}
		catch (IOException e)
		{
			logFailure(queueName, propertyName, e);
		}
	
	}
	
	private static void logFailure(String queueName, String propertyName, Exception ex)
	{
		// "Failed" takes the previous-value column, so the report shows the inquiry failure where
		// the old value would appear.
		qmProp.setQMRecord(queueName, "Queue", propertyName, "Failed"
				,"-No Change-" , "Not Changed");
		if(ex!=null)
			Columnist.printLineToConsole(ex.getMessage());

	}
}
