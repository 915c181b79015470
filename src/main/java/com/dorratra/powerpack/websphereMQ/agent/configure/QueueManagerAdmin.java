package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;

import java.io.IOException;

/**
 * This class executes the changing of old value with new value for a queue manager property. 
 * 
 *
 */
public class QueueManagerAdmin {

	private static String connectionInfo ;
	private static QueueManagerProperties qmProp;
	
	/**
	 * This method executes the changing of old value with new value for a queue manager property.
	 * 
	 * @param qmProperties queueManagerProperties object
	 * @param agent  PCF Agent
	 * @param property  key of the property whose prepared PCF request is sent
	 */
	public static void changeQMAttribute(QueueManagerProperties qmProperties, PCFMessageAgent agent, String property)
	{
		boolean result=true;
		qmProp = qmProperties;
		// Built as "[host:port]", for example "[mqhost:1414]"; it is stored but not read in this
		// class.
		connectionInfo = "[" + qmProperties.getHostName() + ":" + qmProperties.getPort() +"]" ;
		// The request must already be prepared under this key; the same message object is sent,
		// not a copy.
		PCFMessage request = (PCFMessage)PCFContextFactory.QueueManagerPCFContext.get(property);
			try
			{
				PCFMessage[] responses = agent.send(request);
				if((responses[0].getCompCode())==MQConstants.MQCC_OK)
				{
						// A key with no entry in QMAttributeToChange would throw a
						// NullPointerException here, outside the caught exceptions.
						String propertyName =	Constants.QMAttributeToChange.get(property).toString();
				
						// The existing record keeps its previous value and gets the new value and
						// "Successful"; "NC" is used only if no record exists yet.
						qmProperties.setQMRecord(qmProperties.getQMName(), "Qmgr", property, "NC" ,propertyName ,"Successful");
				}
				else
				{
					Columnist.printLineToConsole("Failed"+ " [Reason code: "+ responses[0].getReason()+"]" );
					logFailure(property, null);
				}
			}
			catch (PCFException e) {
				logFailure(property, e);
			} catch (MQException e) {
				logFailure(property, e);
			}
			catch (IOException e) {				
				logFailure(property, e);
			}
	}
	
	private static void logFailure(String property, Exception ex)
	{
		// Both the new value and the change status are set to "Failed", which makes
		// ifAnyChangeFailed return false.
		qmProp.setQMRecord(qmProp.getQMName(),"Qmgr", property, "NC" ,"Failed" , "Failed");
		if(ex!=null)
			Columnist.printLineToConsole(ex.getMessage());

	}
	
}
