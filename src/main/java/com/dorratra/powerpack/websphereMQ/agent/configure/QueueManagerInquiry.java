package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;

import java.io.IOException;

/**
 * This class inquires the previous value of a property of a queue manager. 
 * 
 *
 */
public class QueueManagerInquiry {
	private static QueueManagerProperties qmProp;
	/**
	 * This method inquires the previous value of a property and set the Previous value in queueManagerProperties object. 
	 * 
	 * @param qmProperties queueManagerProperties object whose previous value has to be fetched
	 * @param agent  PCF Agent
	 * @param property  key of the property whose prepared PCF inquiry is sent
	 */
	public static void setPreviousValue(QueueManagerProperties qmProperties, PCFMessageAgent agent, String property)
	{
		boolean result=true;
	
		qmProp = qmProperties ;
		
		// The inquiry is fetched by key, but the response is always read as activity recording.
		PCFMessage request = (PCFMessage) PCFContextFactory.QueueManagerInquiryPCFContext.get(property);
			String arValue=null;
			try
			{
				PCFMessage[] responses = agent.send(request);
				if((responses[0].getCompCode())==MQConstants.MQCC_OK)
				{
					PCFParameter resParam = responses[0].getParameter(MQConstants.MQIA_ACTIVITY_RECORDING);
						Object value = resParam.getValue();
					// Only an Integer value writes a record; any other type leaves no record and
					// no failure entry.
					if (value instanceof Integer)
					{
						int intValue = ((Integer) value).intValue();
						// activity recording: 0 = disabled, 1 = to queue, 2 = to message
						switch (intValue)
						{
							case MQConstants.MQRECORDING_DISABLED:
								arValue="Disabled";
								break;
							case MQConstants.MQRECORDING_Q:
								arValue="queue";
								break;
							case MQConstants.MQRECORDING_MSG:
								arValue="Message";
								break;
						}
						qmProperties.setQMRecord(qmProperties.getQMName(), "Qmgr", property, arValue ,"-No Change-" , "Not Changed");
					}
				}
				else
				{
					logFailure(null);
				}
			}
			catch (PCFException e) {
				logFailure(e);
			} catch (MQException e) {
				logFailure(e);
			}
			catch (IOException e) {
				logFailure(e);
			}
	}

	private static void logFailure(Exception ex)
	{
		// The property name is fixed to "Activity recording", whatever key was inquired.
		qmProp.setQMRecord(qmProp.getQMName(),"Qmgr", "Activity recording", "Failed" ,"-No Change-" , "Not Changed");
		if(ex!=null)
			Columnist.printLineToConsole(ex.getMessage());
	}
}
