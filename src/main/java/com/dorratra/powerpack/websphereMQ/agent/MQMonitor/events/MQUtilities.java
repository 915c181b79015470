/*
 * Turns raw MQ event messages into text alerts and maps numeric MQ constants to their names. Three
 * static maps, filled once by reflection over the PCF constant classes, translate reason codes,
 * command codes and parameter ids. getEventsFromPCFMessages parses each message as PCF,
 * getAEventFromPCFMessage builds a sentence from the named parameters and prefixes a one-digit
 * state from getState, and the message's put time is appended after a '*'.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.pcf.CMQCFC;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFParameter;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.ConfigurationInstance;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQProperties;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MQUtilities {
    // Constructor
    public MQUtilities(MQProperties properties, ConfigurationInstance configurationInstance) {
	super();
	prop = properties;
	confInst = configurationInstance;
	setupMaps();
    }

    // ===========================================================================
    // Utility Methods
    
    private static String getStringName(int stringInt) {
	if (!areMapsInitialized) {
	    setupMaps();
	}
	return (String) stringNames.get(new Integer(stringInt));
    }

    private static String getCommandName(int stringInt) {
	if (!areMapsInitialized) {
	    setupMaps();
	}
	return (String) commands.get(new Integer(stringInt));
    }

    private static Logger logger =
	Logger.getLogger(MQUtilities.class);

    /**
     * Set to true only after setupMaps has run all six scans; each lookup checks it before reading
     * a map.
     */
    static boolean areMapsInitialized = false;

    static Map reasonCodes = new HashMap();
    static Map commands = new HashMap();
    static Map stringNames = new HashMap();

    /**
     * Fills reasonCodes, commands and stringNames. It is called by the constructor and lazily by
     * each lookup, and returns at once when the flag is already true.
     */
    public static void setupMaps() {
	if (areMapsInitialized) {
	    return;
	}
	synchronized (MQUtilities.class) {
            // Order matters: when two constants share a value, the later scan's name replaces the
            // earlier one. So CMQCFC names win in reasonCodes, and MQIA names win over MQCA names
            // in stringNames.
            setupReasonNameSub("com.ibm.mq.pcf.CMQC","MQRC", reasonCodes);
            setupReasonNameSub("com.ibm.mq.pcf.CMQCFC","MQRC", reasonCodes);
            setupReasonNameSub("com.ibm.mq.pcf.CMQCFC","MQCMD", commands);
            setupReasonNameSub("com.ibm.mq.pcf.CMQC", "MQCA", stringNames);
            setupReasonNameSub("com.ibm.mq.pcf.CMQCFC", "MQCA", stringNames);
            setupReasonNameSub("com.ibm.mq.pcf.CMQC", "MQIA", stringNames);
	}
        areMapsInitialized = true;

    }

    /**
     * Scans className's public int fields whose names start with prefix and stores value to name
     * in theMap. If the class can't be loaded, theMap is left unchanged.
     */
    public static void setupReasonNameSub(String className, String prefix, Map theMap){
	//Begin Field Reflection Logic
	Class c;
	try
	{
	    c = Class.forName(className);
    	} catch(Exception ex)
	{
    	    // Failed to get the class definition.
	    logger.error("Class loading error" + ex.toString());
            if (logger.isDebugEnabled()) {
    	        ex.printStackTrace();
    	    }
	    return;
	}

	// Get the collection of all the constant definitions.
	Field[] fields = c.getFields();

	// Loop the constant definitions.
	for (int i=0; i<fields.length; i++)
	{
	    if (fields[i].getType() == Integer.TYPE)
	    {
		String name = fields[i].getName();
		if (name.startsWith(prefix))
		{
		    try {
			Integer theInt = new Integer(fields[i].getInt(fields[i]));
			theMap.put(theInt, fields[i].getName());
		    } catch (Exception ex) {
			// Error getting constant value
			logger.error("Class loading error" + ex.toString());
            		if (logger.isDebugEnabled()) {
    	        	    ex.printStackTrace();
    	    		}
	    		// A failure on one constant ends the scan of this class, keeping only the entries
	    		// already added.
	    		return;
		    }
		}
	    }
	}
    }
    
    public static String getReasonName(int stringInt) {
	if (!areMapsInitialized) {
	    setupMaps();
	}
	// Returns null for a code that no scanned constant carries.
	return (String) reasonCodes.get(new Integer(stringInt));
    }

    // Strips everything up to and including the first underscore
    protected String removePrefix(String str) {
	String retStr = "";
	int i = str.indexOf("_");
	// For example, "MQRC_Q_FULL" becomes "Q_FULL". With no underscore, indexOf gives -1 and the
	// whole string comes back.
	retStr = str.substring(i+1);
	return retStr;
    }

    // ===========================================================================
    // Event Methods
    protected ArrayList getEventsFromPCFMessages(ArrayList messages, String host)
	throws MQException, IOException	{

	ArrayList evts = new ArrayList();
    	MQException.log = null;

	for (Iterator mi = messages.iterator(); mi.hasNext(); ) {
	    // Get the native MQMessage object
	    MQMessage msg = (MQMessage) mi.next();
   	    // Convert the native MQMessage object to PCF ,ie. PCFMessage
	    long dateTime = (msg.putDateTime.getTime()).getTime();
	    try {
	        PCFMessage pcfMessage=new PCFMessage(msg);
		evts.add(getAEventFromPCFMessage(pcfMessage, host)+"*"+dateTime);
	    } catch(MQException ex) {
		int rc = ex.reasonCode;
		    // A message that can't be parsed as PCF is logged and skipped; the other messages are
		    // still converted.
		    logger.error("A WebSphere MQ error occurred: " +
		    "Reason code " + rc + " " + MQUtilities.getReasonName(rc) 
		    +". This MQ Event Message can be skipped.");
		if (logger.isDebugEnabled()) {
		    ex.printStackTrace();
		}
	    }
    	}
	return evts;
    }

    // Builds a state-prefixed event description from a PCF event message.
    // Only a subset of commands and parameters is handled.
    private String getAEventFromPCFMessage(PCFMessage pcfMessage, String host)
	throws MQException, IOException	{
	String retStr = "";
	String paramName = "";
	String paramVal = "";

	Object tmpObj = null;
	StringBuffer retStrBuf= new StringBuffer();
 
    	int iCmd = pcfMessage.getCommand();
    	// An unknown reason code has no name, so the numeric code is used as the reason.
    	String reasonName = getReasonName(pcfMessage.getReason());
    	// For example, reason MQRC_Q_FULL gives "Q_FULL", while a code with no name stays as its
    	// digits.
    	String reason = (reasonName != null) ? removePrefix(reasonName) : String.valueOf(pcfMessage.getReason());
    	Hashtable params = new Hashtable();
	PCFParameter elt = null;
    	for (Enumeration pcfEnum=pcfMessage.getParameters();pcfEnum.hasMoreElements();) {
    		elt=(PCFParameter)pcfEnum.nextElement();
    		// Parameters whose id has no name are dropped. If a name repeats, the last value is
    		// kept.
    		paramName = getStringName(elt.getParameter());
    		paramVal = elt.getValue().toString().trim();
        	if ( paramName != null){
			params.put(paramName, paramVal);
			logger.debug("Command Name: " + getCommandName(iCmd));
			logger.debug("Reason Name: " + reason);
			logger.debug("Parameter Name: " + paramName);
		}
    	}
    	switch (iCmd) {
		case CMQCFC.MQCMD_Q_MGR_EVENT : { // queue manager event
			retStrBuf.append(reason+" ").append("Event Alert").append(". ");
			// Only the first of these four queue-name parameters found is reported.
			if ((tmpObj = params.get("MQCA_Q_NAME")) != null)
			{
    		    	    retStrBuf.append("Queue").append(": ").append(tmpObj.toString()).append(", ");
			}
			else if ((tmpObj = params.get("MQCA_REMOTE_Q_NAME")) != null)
			{
    		    	    retStrBuf.append("Queue").append(": ").append(tmpObj.toString()).append(", ");
			}
			else if ((tmpObj = params.get("MQCA_XMIT_Q_NAME")) != null)
			{
    		    	    retStrBuf.append("Queue").append(": ").append(tmpObj.toString()).append(", ");
			}
			else if ((tmpObj = params.get("MQCA_BASE_Q_NAME")) != null)
			{
    		    	    retStrBuf.append("Queue").append(": ").append(tmpObj.toString()).append(", ");
			}
    		    	// A parameter missing from params is appended as the text "null".
    		    	retStrBuf.append("Queue Manager").append(": ").append(params.get("MQCA_Q_MGR_NAME")).append(", ")
			    .append("Host").append(": ").append(host).append(". ");
		break;
		}
		case CMQCFC.MQCMD_PERFM_EVENT : { // performance event
			retStrBuf.append(reason+" ").append("Event Alert").append(". ")
    			    .append("Queue").append(": ").append(params.get("MQCA_BASE_Q_NAME")).append(", ")
    			    .append("Queue Manager").append(": ").append(params.get("MQCA_Q_MGR_NAME")).append(", ")
			    .append("Host").append(": ").append(host).append(". ");
		break;
		}
		case CMQCFC.MQCMD_CHANNEL_EVENT : { // channel event
			retStrBuf.append(reason+" ").append("Event Alert").append(". ")
			    .append("Channel").append(": ").append(params.get("MQCACH_CHANNEL_NAME")).append(", ")
    			    .append("Queue Manager").append(": ").append(params.get("MQCA_Q_MGR_NAME")).append(", ")
			    .append("Host").append(": ").append(host).append(". ");
		    break;
	        }
	default: 
		// An unknown command still gets a state digit, taken from the reason.
		retStrBuf.append("Unknown Event");
		break;
	}
	// For example, "Q_FULL" on a performance event gives "3Q_FULL Event Alert. Queue: Q1, Queue
	// Manager: QM1, Host: h. ". printStringEvent reads the leading digit as the state (3 Red, 1
	// Green, anything else Yellow).
	retStr = getState(reason)+retStrBuf.toString();
 	return retStr;
  }

   /**
    * Suffix rules are tried in order, and the green list wins. "Q_MGR_ACTIVE" gives 1,
    * "CHANNEL_STOPPED" gives 3, and a reason that matches neither list, such as a bare numeric
    * code, stays 2.
    */
   private String getState(String str) {
	String stateStr = "2";
	if (str.endsWith("_OK") 
	    || str.endsWith("_STARTED")
	    || str.endsWith("_MGR_ACTIVE")
	    || str.endsWith("CHANNEL_ACTIVATED")) {
	    stateStr = "1";
	} else if (str.endsWith("_STOPPED")
	    || str.endsWith("_NOT_ACTIVATED")
	    || str.endsWith("_ERROR")
	    || str.endsWith("_STOPPED_BY_USER")
	    || str.endsWith("_NOT_ACTIVE")
	    || str.endsWith("_INHIBITED")
	    || str.endsWith("_NOT_AUTHORIZED")
	    || str.endsWith("Q_FULL")
	    || str.indexOf("UNKNOWN_") >= 0) {	   
	    stateStr = "3";
	}  
	return stateStr;
   }


    private ConfigurationInstance confInst;
    private MQProperties prop;
}
