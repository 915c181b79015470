package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPoolToken;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.ConfigurationInstance;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQMonitor;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile.HotPropController;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.MQQMConnectionManager;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MQEventTracer implements Runnable {

    // Constructor
    public MQEventTracer(MQProperties properties, PrintStream ps, ConfigurationInstance configurationInstance) {
	super();

	confInst = configurationInstance;

	qmgrName = confInst.getConfiguredQueueManagerName();
	hostName = confInst.getHost();

	chlName = confInst.getPCFRequestChannelName();
	port = confInst.getPort();
	cipher = confInst.getCipher();
	characterSet = confInst.getCharacterSet();

	evtPerfQ = confInst.getPerformanceEventQueue();
	evtQmgrQ = confInst.getQmgrEventQueue();
	evtChlQ = confInst.getChannelEventQueue();
	bEvtDestructGet = confInst.getDestructGet();

	prop = properties;
    }

    // Execution Method
    public void run() {
	confInst.logTracerInfo(getDriverString(), null);
	inquiryAndReport();
    }
    
    // MQ Event Data Collector Driver Thread Handling
    public void start() {
	// Key is "MQEventTracer-<qmgr>|<host>", so only one driver thread runs per queue manager and
	// host.
	String threadQMInstance = "MQEventTracer-" + qmgrName + "|" + hostName;
	if (!tdtController.checkTracerDriverThreadState(threadQMInstance)) {
	    tdtController.executeTracerDriverThread(threadQMInstance, this);
        }
	
    }	
 
    public String getDriverString() {
	return "event";
    }

    // MQ Event Tracer Main Method
    protected void inquiryAndReport() {
	String threadQMInstance = null;

	// Create and start one QThread per event queue
	threadQMInstance = "MQEventTracer.QThread-" + qmgrName + "|" + hostName
	    + evtPerfQ;

	// Each queue thread key appends the queue name directly after the host, e.g.
	// "MQEventTracer.QThread-QM1|hostA" plus the queue name, with no separator.
	if (!tdtController.checkTracerDriverThreadState(threadQMInstance)) {
	    Thread perfThread = new QThread(
		threadQMInstance, evtPerfQ);
	    perfThread.start();
	    MQMonitor.delay();
        }

	threadQMInstance = "MQEventTracer.QThread-" + qmgrName + "|" + hostName + evtQmgrQ;
	if (!tdtController.checkTracerDriverThreadState(threadQMInstance)) {
	    Thread qmgrThread = new QThread(
	    	threadQMInstance, evtQmgrQ);
	    qmgrThread.start();
	    MQMonitor.delay();
        }

	threadQMInstance = "MQEventTracer.QThread-" + qmgrName + "|" + hostName + evtChlQ;
	if (!tdtController.checkTracerDriverThreadState(threadQMInstance)) {
	    Thread chlThread = new QThread(
		threadQMInstance, evtChlQ);
	    // Only the channel-queue thread is registered with the controller here; the other two are
	    // started without registration.
	    tdtController.executeTracerDriverThread(threadQMInstance, chlThread);
	    MQMonitor.delay();
	}
    }

    // MQ Event Sending and Reporting Methods
    private void printStringEvent(ArrayList events) {
	 Map eventParameters = new HashMap();
         // get the EventRecorder
         EventRecorder recorder = EventRecorderFactory.getEventRecorder("WhatsInteresting");
	 eventParameters.put("Trace Type", "WhatsInteresting");
         eventParameters.put("Application", "WebSphereMQ on "+hostName);
	 eventParameters.put("Isolated To", confInst.getRealQueueManagerName());
	
	 // Send the events to Enterprise Manager
	 for (Iterator itEvt = events.iterator(); itEvt.hasNext(); ) {
	    String evtStr = (itEvt.next()).toString();	
	    String dateTime = null;

	    int iDelimit = evtStr.lastIndexOf('*');
	    // Only a '*' past position 0 counts as the separator; otherwise the whole string is the
	    // message and no start time is set.
	    if (iDelimit > 0) {
		dateTime = evtStr.substring(iDelimit+1);
		evtStr = evtStr.substring(0, iDelimit);

	    }
	    
	    String state = "";
	    int iState = 2;
	    // Throws NumberFormatException if the first character is not a digit, and
	    // StringIndexOutOfBoundsException on an empty string.
	    iState = Integer.valueOf(evtStr.substring(0, 1)).intValue();
	    if (iState == 3) {
		state = "Red";
	    } else if (iState  == 1) {
		state = "Green";
	    } else {
		state = "Yellow";
	    }
    	    // The same map is reused across iterations, so a starttime from an earlier event can
    	    // remain when this one has none.
    	    eventParameters.put("resource", state);
	    evtStr = evtStr.substring(1);
	    eventParameters.put("Message", evtStr);
	    if (dateTime != null) {
		eventParameters.put("starttime", dateTime);
	    }
	    recorder.addEventData(eventParameters);
	 }
	 
     }

    // Event queue consumer thread class
    class QThread extends Thread {
	// Logging
	private Logger logger = Logger.getLogger(QThread.class);
	public QThread(String threadInstanceName, String queueName) {
		// Create a new, named consumer thread
		super(threadInstanceName);
		qName = queueName;
	}

	/**
	 * Runs forever: each cycle connects, drains the queue until an error, closes, logs, then
	 * sleeps getSleepInterval() before reconnecting.
	 */
	public void run() {
	    MQQueueManager qMgr = null;

	    MQUtilities mqUtils = new MQUtilities(prop, confInst);
	    MQQueue queue = null;

	    // Loop forever; each cycle reconnects after an error
	    while (true) {
		// Register a connection pool token for this cycle
		MQPoolToken token = MQEnvironment.addConnectionPoolToken();

		// Try to READ Events off the event queue
		try {
		    // Do not log MQ exceptions as they occur
		    MQException.log = null;

		    // Get a reference to the Queue Manager
		    qMgr = MQQMConnectionManager.mqConnect(confInst);

		    // Open the event queue for destructive get or for browsing
		    if (qMgr != null) {
			int openOptions = 0;
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// Destructive get removes messages; the other branch browses so messages stay on the
			// queue. The numeric options are left as written.
			if (bEvtDestructGet) {
			    openOptions = 8194;
			    gmo.options = 1;
	                } else {
			    openOptions = 8200;
			    gmo.options = 33;
	                }
			queue = qMgr.accessQueue(qName, openOptions);

			// Try to read all messages from the Event Queue
			ArrayList msgCollection = new ArrayList();
			try {
			    // Get message from queue.
			    while (true) {
				boolean bMsgsAvail = true;
				// Reads until reason 2033 ends the batch, then waits 5 s; any other MQ error
				// leaves the cycle through the outer handler.
				while (bMsgsAvail) {
				    // Create a new message Object
				    MQMessage retrievedMsg = new MQMessage();
			
				    // Retrieve the message
				    try {
					queue.get(retrievedMsg, gmo);
					msgCollection.add(retrievedMsg);

			            } catch (MQException ex) {
				    if (ex.reasonCode == CMQC.MQRC_NO_MSG_AVAILABLE) {
					bMsgsAvail = false;
			    
					Thread.sleep(5000);
				    }
				    else {
					throw ex;
				    }
		    		} // Try queue.get()--catch(...)
			    }
			    // Events are reported once per drained batch, after which the batch is emptied
			    // before polling resumes.
			    if (!msgCollection.isEmpty()) {
				// Report the collected events
    				ArrayList  evts = mqUtils.getEventsFromPCFMessages(msgCollection, hostName);
				printStringEvent(evts);

				msgCollection.clear();
			    }
		  	} // while (true)
		    } finally {
			// Close the event queue
			if (queue != null) {
			    queue.close();
			}

			// Close the connection to the queue manager
			MQQMConnectionManager.mqDisconnect(qMgr);
		    }
		}
            	} catch (MQException ex) {
		    int rc = ex.reasonCode;
		    // Logs only when the reason code differs from the previous one, so a persistent
		    // failure is logged once per thread until it changes.
		    if (oldReasonCode != rc) {
			logger.error("A WebSphere MQ error occurred for Queue <" + qName + 
			"> of Configuration Instance <" + qmgrName + "|" + hostName 
			+ ">: Reason code " + rc + " " + MQUtilities.getReasonName(rc) 
			+". MQ Events can not be reported.");
			if (logger.isDebugEnabled() && rc != CMQC.MQRC_OBJECT_IN_USE) {
			    ex.printStackTrace();
		        }
			oldReasonCode = rc;
		    }

		    // Connection-level failures: drop the cached queue manager
		    if ((rc == CMQC.MQRC_CONNECTION_QUIESCING) || (rc == CMQC.MQRC_CONNECTION_BROKEN) || (rc == CMQC.MQRC_CONNECTION_STOPPING) || (rc == CMQC.MQRC_CONNECTION_NOT_AUTHORIZED)
			|| (rc == CMQC.MQRC_Q_MGR_QUIESCING) || (rc == CMQC.MQRC_Q_MGR_STOPPING) || (rc == CMQC.MQRC_Q_MGR_NOT_AVAILABLE) || (rc == CMQC.MQRC_Q_MGR_NOT_ACTIVE)
			|| (rc == CMQC.MQRC_HOBJ_ERROR) || (rc == CMQC.MQRC_HCONN_ERROR) || (rc == CMQC.MQRC_HANDLE_NOT_AVAILABLE)) {
			// Make sure that the Queue Manager reference is closed and removed from the local pool
			MQQMConnectionManager.removeQManager(qmgrName, hostName);
			MQQMConnectionManager.mqDisconnect(qMgr);
	    	    }
	    	} catch (IOException ex) {
		    String exceptionMsg = String.valueOf(ex.getMessage());
		    // Same de-duplication as for reason codes, by exception message without regard to
		    // case; a null message compares as "null".
		    if (!exceptionMsg.equalsIgnoreCase(oldExceptionMsg)) {
			logger.error(ex.toString() + ". Queue <" + qName + "> Configuration Instance <" 
		    	    + qmgrName + "|" + hostName + ">.");
			oldExceptionMsg = exceptionMsg;
		        if (logger.isDebugEnabled()) {
		    	    ex.printStackTrace();
		        }
		    }
	        } catch (java.lang.Exception ex) {
		    String exceptionMsg = String.valueOf(ex.getMessage());
		    if (!exceptionMsg.equalsIgnoreCase(oldExceptionMsg)) {
			logger.error(ex.toString() + ". Queue <" + qName + "> Configuration Instance <" 
		    		+ qmgrName + "|" + hostName + ">.");
			oldExceptionMsg = exceptionMsg;
		        if (logger.isDebugEnabled()) {
		    	    ex.printStackTrace();
		        }
		    }
        	}
		// Invalidate the current connection pool token, as the cycle is over, regardless of the result
		MQEnvironment.removeConnectionPoolToken(token);

		// Sleep for 'sleepInterval' miliseconds; keep checking the Queue every 'sleepInterval' miliseconds
		try {
	    	    Thread.sleep(confInst.getSleepInterval());
		} catch(InterruptedException e) {
		    logger.error("An Interruption is received.");
		    if (logger.isDebugEnabled()) {
		        e.printStackTrace();
		    }
		}
	    }
	}

	private String qName, oldExceptionMsg;
	private int oldReasonCode = 0;
    }

    // Task Attributes
    private ConfigurationInstance confInst;
    private static Logger logger = Logger.getLogger(MQEventTracer.class);

    // MQ Connection Attributes
    private String qmgrName, chlName, 
	hostName, evtPerfQ, evtQmgrQ, evtChlQ;
    private int characterSet;
    private String cipher;

    private int port;
    private boolean bEvtDestructGet;
    private MQProperties prop;
    private Thread myThread;
  
   private HotPropController tdtController = HotPropController.instance();
}
