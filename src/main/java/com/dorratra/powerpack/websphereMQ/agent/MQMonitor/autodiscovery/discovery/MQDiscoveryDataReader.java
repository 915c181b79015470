/*
 * Runs a single background thread that reads autodiscovery packets from an MQ queue and feeds them
 * into queue-manager discovery. The run loop (re)connects to the discovery queue manager and opens
 * the queue. It then blocks on MQDiscoveryLock until the writer reports its agents refreshed, and
 * repeatedly takes messages matching a fixed message ID. Each payload is deserialized with only
 * QueuePacket allowed and handed to a MQDiscoverQueueManagers cache. On success it starts a
 * notifier, purges this agent's own grouped messages and asks the writer to publish. The helper
 * methods replace the shared readQueue field when a get-inhibited queue is reopened, and
 * syncDiscoveredQMMessage browses the same group to record other agents' queue-manager keys.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.QMDiscovery;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile.MQDiscoveryFileModifier;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.MQUtilities;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;

public class MQDiscoveryDataReader extends Thread implements MQDiscoveryDataConstants {
  
  private static Logger logger = Logger.getLogger(MQDiscoveryDataReader.class);
  private static final String CLASS_NAME = "MQDiscoveryDataReader.";
  private static String queuename = TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE;
  /**
   * Open options passed to accessQueue in createQueueHandle for the single read handle.
   */
  private static int OPEN_READ_OPTIONS = 8234;	
  /**
   * Shared handle used by run, the read helpers and both group-browsing methods; the get-inhibited
   * paths close it and assign a freshly opened one, which may be null.
   */
  private MQQueue readQueue = null;
  private MQDiscoveryDataWriter writer = null;
  /**
   * Set once by getInstance and never cleared.
   */
  private static MQDiscoveryDataReader instance = null;
  private MQDiscoveryPacket packet = null;
  private String agentName = null;
  /**
   * The discovery that run wraps in its MQDiscoverQueueManagers cache.
   */
  final MQDiscovery<QueuePacket, Boolean> discvr;
  private int oldReasonCode =0;
  /**
   * Connection owned by run; it is closed and replaced at the start of every outer-loop pass and
   * reused by createQueueHandle calls in the reopen paths.
   */
  private MQQueueManager discoveryQM = null;

  /**
   * Every construction registers a new MQShutdownThread as a JVM shutdown hook, so creation
   * normally goes through getInstance.
   */
  private MQDiscoveryDataReader(String agentName,String threadName,MQDiscoveryDataWriter writer) {
    super(threadName);
    this.agentName = agentName;
    this.writer = writer;
    this.packet = MQDiscoveryPacket.getInstance(agentName);
    discvr = new QMDiscovery();
    Runtime.getRuntime().addShutdownHook(new MQShutdownThread());
  }
  /**
   * Synchronized so that concurrent first calls build only one reader; later calls ignore their
   * arguments and return the first instance.
   */
  public static synchronized MQDiscoveryDataReader getInstance(String agentName,String threadName,MQDiscoveryDataWriter writer) {
    if (instance == null) {
      instance = new MQDiscoveryDataReader(agentName,threadName,writer);
    }
    return instance;
  }

  public void run() {
    String METHOD_NAME = "run ";
    logger.info(CLASS_NAME + METHOD_NAME + "Started the autodiscovery reader thread ");  
    // Built once per run, outside both loops, so whatever the cache holds survives reconnections.
    MQDiscovery<QueuePacket, Boolean> cache = new MQDiscoverQueueManagers<QueuePacket, Boolean>(discvr);
    // To disable trace output from MQJAVA
    MQException.log=null;
    // Never exits; each pass reconnects from scratch after the inner read loop breaks or after the
    // open-queue failure pause.
    for (;;) {
     // Drops the connection from the previous pass before making a new one; MQ errors while
     // closing are ignored because the connection is being discarded anyway.
     if (discoveryQM != null) {
      try {
	       logger.info(CLASS_NAME + METHOD_NAME + "Closing old autodiscovery queuemanager connection for reader");
		      discoveryQM.disconnect();
		      discoveryQM.close();
	   	  }catch (MQException e) {
	      }
      }
     // When this returns null, nothing below runs and the outer loop goes straight to another
     // attempt.
     discoveryQM = MQDiscoveryQM.establishAutoDiscoverQM();
	 if (discoveryQM != null) {
	      readQueue = createQueueHandle(discoveryQM);
	      if (readQueue != null) {
	    	  boolean agentRefresed = false;
		      if (!agentRefresed) {
		        try {
		        	// The flag test and the wait happen under the same lock, so no other holder of
		        	// LOCKOBJECT can change the flag between them. There is a single wait with no
		        	// recheck: after a notify or an interrupt, reading starts regardless.
		        	synchronized (MQDiscoveryLock.LOCKOBJECT) {
		        		agentRefresed = this.writer.isAgentsRefresed();
		        		if (!agentRefresed) {
		        			MQDiscoveryLock.LOCKOBJECT.wait();
		        		}
		        	}
		        } catch (InterruptedException e) {
			  
		       }
		     }
		      // Ends only when an MQException escapes the read, which then closes the handle and
		      // returns to the outer loop to reconnect.
		      while (true) {
		        MQMessage message;
		        try {
		          // Reads the readQueue field on every iteration, so a handle reopened inside
		          // readDiscoveryMessage is picked up by the next get.
		          message = readDiscoveryMessage(readQueue);
		          if (message != null) {
				          logger.debug(CLASS_NAME + METHOD_NAME + "A Message read from autodiscovery queue: " + queuename);
				          try {
				            processMessage(message, cache);
				            try {
				              // Pauses for the configured interval after every message, whether or
				              // not processing succeeded, which caps the read rate.
				              sleep(TraceProperties.DISCOVERY_READER_INTERVAL_VALUE);
				            } catch (InterruptedException e) {
				              logger.debug(CLASS_NAME + METHOD_NAME + "Autodiscovery reader thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
				            }
	          			} catch (IOException e) {
				            // The message was taken without a browse option, so it is already off
				            // the queue; skipping it means it is lost, not retried.
				            logger.warn(CLASS_NAME + METHOD_NAME + "Wrong type of message received from queue: " + queuename + " for autodiscovery. Skipping the message." +
				                    		" Make sure that no other application other the " +
				                            "CA Introscope uses the queue.");	
				          }
		          } else {
		            try {
		              sleep(TraceProperties.DISCOVERY_READER_INTERVAL_VALUE);
		            } catch (InterruptedException e) {
		              logger.debug(CLASS_NAME + METHOD_NAME + "Autodiscovery reader thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
		            }
		          }
		        } catch (MQException e) {
		          if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_GET_INHIBITED)) {
		            logger.error(CLASS_NAME + METHOD_NAME + "Autodiscovery queue " + TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE + 
		                             		    " is get inhibited. Not able to read the autodiscovery message" +  
		                             		    " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'. ");	
		          }
		          // Any MQException that reaches here ends the inner loop; the handle is closed
		          // first because the outer loop opens a new one.
		          if (null != readQueue) {
		            try {
		              readQueue.close();
		            } catch (MQException e1) {}
		          }
		          break;
		        }
	     }
	      } else {
		      // The queue manager connected but the queue could not be opened; the thread waits
		      // 120000 ms (two minutes) before the outer loop reconnects and tries again.
		      logger.error(CLASS_NAME + METHOD_NAME + "Problem in getting queue connection for reading from autodiscovery queue: " +TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE +" but, queue manager connection was fine. "+
		                       "Check if the queue exist in the queuemanager or queuename given " + 
		                       "in the property files is correct. " + 
		                       " Going to sleep for " + 120000 + " milliseconds before trying again.");
		      try {
		        sleep(120000L);
		      } catch (InterruptedException e) {
		        logger.debug(CLASS_NAME + METHOD_NAME + "Autodiscovery reader thread is interrupted in sleep. Shouldn't have happened, though no problem because of this. ");
		      }
	      }
	 }

    }
  }

  /**
   * Turns one message into a QueuePacket and runs it through the cache. Class-filter and
   * class-loading failures only leave the object null, while other stream errors, such as a
   * payload that is not a serialization stream, propagate as IOException to run, which logs and
   * skips the message.
   */
  private void processMessage(MQMessage message,MQDiscovery<QueuePacket,Boolean> cache) throws IOException {
    String METHOD_NAME = "processMessage ";
    Object dataPacketObject=null;
    QueuePacket queuePacket = null;
    boolean success = false;
       try {
         dataPacketObject = readPacketObject(message);
         } 
       catch (InvalidClassException e) {
           logger.debug(CLASS_NAME + METHOD_NAME, e);
         }
       catch (ClassNotFoundException e) {
           logger.debug(CLASS_NAME + METHOD_NAME, e);
         }
       // Compares by class name so the cast below cannot fail; any other object, or a null one,
       // leaves success false.
       if(dataPacketObject !=null && dataPacketObject.getClass().getName().equals("com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket")) {
         logger.debug(CLASS_NAME + METHOD_NAME + "Data Packet Class "+dataPacketObject.getClass().getName());
         try {       
           queuePacket = (QueuePacket)dataPacketObject;
		       // The cache's Boolean result decides whether the agents are told about a change.
		       success =  cache.process(queuePacket);
         } 
         catch (InterruptedException e) {
              logger.debug(CLASS_NAME + METHOD_NAME, e);
         }
      }
      // On success, the notifier runs on its own thread while this thread removes its own stale
      // grouped messages and then has the writer publish.
      if (success) {
         MQDiscoveryNotifier mqDscvrTracer = new MQDiscoveryNotifier();
         mqDscvrTracer.start();
    	 try {
            if (this.readOldDiscoveredQMMessage()) {
               this.writer.writeMessageToMQMonitorAgents();
            }
    	 } catch (NullPointerException npe) {
    		 logger.debug(CLASS_NAME + METHOD_NAME + "The queue connection to queue:" + queuename + " for sending discovered queue manager message is not yet available. "
    	       + agentName +". It can be possible,Other MQMonitor Instance may monitor same Queue Manager" + "about the status");
    	 }
      } else {
           logger.debug(CLASS_NAME + METHOD_NAME + "MQDiscovery Queue Managers message received from queue: " + queuename + " for MQMonitor instance. process the message." + 
                                                   " Make sure that no other MQMonitor instance is using the queue");
      }
  }
   
  /**
   * Copies the whole payload into a buffer sized from getDataLength and deserializes exactly one
   * object from it.
   */
  private static Object readPacketObject(MQMessage message) throws IOException, ClassNotFoundException {
    byte[] data = new byte[message.getDataLength()];
    message.readFully(data);
    // a QueuePacket holds only Strings and ints, so no other class may be read
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
      // Only the QueuePacket descriptor is ever resolved here; Strings are written as string
      // records without a class lookup and ints are primitives, so any other class, including
      // arrays, is rejected with InvalidClassException before it is loaded.
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!QueuePacket.class.getName().equals(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unexpected discovery message class");
        }
        return super.resolveClass(desc);
      }
      // Dynamic proxy classes are refused outright, whatever interfaces they name.
      protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("Unexpected discovery message class");
      }
    };
    // The finally clause closes the stream even when readObject throws.
    try {
      return in.readObject();
    } finally {
      in.close();
    }
  }

  /**
   * Returns null instead of throwing; every caller treats null as "no handle" and either waits or
   * lets a later get fail.
   */
  private static MQQueue createQueueHandle(MQQueueManager autodiscoveryQM) {
    String METHOD_NAME = "createQueueHandle ";
    MQQueue autodiscoveryQueueReader = null;
    try {
      autodiscoveryQueueReader = autodiscoveryQM.accessQueue(queuename, OPEN_READ_OPTIONS);
      logger.info(CLASS_NAME + METHOD_NAME + "Successful read connection to queue: " + queuename +" for autodiscovery");
      return autodiscoveryQueueReader;
    } catch (MQException e) {
      logger.error(CLASS_NAME + METHOD_NAME + "Problem in creating connection to queue: " + queuename + " for autodiscovery. " + e.getMessage());
      logger.debug(CLASS_NAME + METHOD_NAME, e);
    }
    return null;
  }
  /**
   * Plain get of whatever message is next, with no match on IDs. No message gives null, a
   * get-inhibited queue blocks this thread for 120000 ms and then gives null, and any other error
   * is logged and rethrown.
   */
  private MQMessage readMessage(MQQueue queue) throws MQException {
    String METHOD_NAME = "readMessage ";
    try {
      MQMessage message = new MQMessage();
      MQGetMessageOptions gmo = getGMO();
      queue.get(message, gmo);
      return message;
    } catch (MQException e) {
      if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_NO_MSG_AVAILABLE)) {
        return null;
      }
      if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_GET_INHIBITED)) {
        logger.error(CLASS_NAME + METHOD_NAME + "Autodiscovery queue " + TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE + 
                         " is get inhibited. Not able to read the autodiscovery message." +  
                         " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'." + 
                         " Going to suspend the reading for " + 
                         120000 + " milliseconds.");
       logger.debug(CLASS_NAME + METHOD_NAME, e);
       try {
         Thread.sleep(120000L);
       } catch (Exception e1) {}
       return null;
     }
     logger.error(CLASS_NAME + METHOD_NAME + "Problem in reading from queue: " + queuename + " for autodiscovery. " + e.getMessage());
     logger.debug(CLASS_NAME + METHOD_NAME, e);
     throw e;
   }
  }
   
  private byte[] getMessageID() {
    // getBytes uses the platform default charset, and a new array is built on each call because
    // the get overwrites messageId.
    return "MQClient-0".getBytes();
  }
   
  /**
   * Takes, and removes, the next message whose ID equals getMessageID. Empty queue yields null. On
   * a get-inhibited queue it waits 120000 ms, then closes and reopens the shared readQueue field
   * rather than the parameter, and returns null so run's loop continues. Other failures are
   * rethrown to run.
   */
  private MQMessage readDiscoveryMessage(MQQueue queue) throws MQException {
    String METHOD_NAME = "readDiscoveryMessage ";
    try {
      MQGetMessageOptions gmo = getMatchGMO();
      MQMessage message = new MQMessage();
      message.messageId = getMessageID();
      queue.get(message, gmo);
      return message;
    } catch (MQException e) {
      if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_NO_MSG_AVAILABLE)) {
        return null;
      }
      if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_GET_INHIBITED)) {
        logger.error(CLASS_NAME + METHOD_NAME + "Autodiscovery queue " + TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE + 
                    		    " is get inhibited. Not able to read the autodiscovery message." +  
                    		    " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'." + 
                    		    " Going to suspend the reading for " + 
                    		    120000 + " milliseconds.");
       logger.debug(e.getMessage(), e);
       try {
         Thread.sleep(120000L);
       } catch (Exception e1) {}
       closeQueue(readQueue);
       readQueue = createQueueHandle(discoveryQM);
       return null;
     } 
     logger.error(CLASS_NAME + METHOD_NAME + "Problem in reading from queue: " + queuename + " for autodiscovery. " + e.getMessage());
     logger.debug(CLASS_NAME + METHOD_NAME, e);
     throw e;
    }
  }

  /**
   * Reads the discovery messages from the queue, updates the agents 
   * in the discovery map and removes the older messages of the
   * known agents that carry the groupID.
   *   
   * @return - Returns true if successfully synchronized the mq 
   * 			monitor agent qmgr list for all the avilable messages.
   */
  public boolean syncDiscoveredQMMessage() {
      String METHOD_NAME = "syncDiscoveredQMMessage ";
      boolean discoverQMMsg = true;
      boolean syncStatus = false;
      if(null != readQueue){ 
          MQGetMessageOptions gmo = getBrowseGMO();
          MQMessage msg = new MQMessage();
          // message in group
          msg.messageFlags = MQMF_MSG_IN_GROUP;
          msg.groupId =getGroupID();
          MQMonitorAgents mqAgents = MQMonitorAgents.getInstance();
          // Starts the agent monitor the first time it is found not running, before any keys are
          // added to it.
          boolean agentDataCollectorStarted= mqAgents.isAgentsMoniotor();
	      if (!agentDataCollectorStarted) {
                  mqAgents.start(mqAgents);
              }
          // The first get browses the first matching message; afterwards options are set to browse
          // next, so the cursor walks the group until the queue reports no more messages.
          while(discoverQMMsg) {
              try { 
                  {
                      readQueue.get(msg, gmo);
                      String text = msg.readLine();
                      // A null result means the text could not be parsed; the cursor just moves
                      // on.
                      String[] mqDiscoveryData = packet.extractMQMonitorQmgrList(text);
                      if(null == mqDiscoveryData){
                          // browse next, wait
                          gmo.options = 33;
                          continue;
                      }
                      String mqMonitorName = mqDiscoveryData[MQDiscoveryPacket.MQMONITOR_AGENTNAME];
                      
                      // Another agent's message is recorded with its comma-separated keys, for
                      // example "QM1,QM2" becoming the list [QM1, QM2]; the message itself stays
                      // on the queue.
                      if(null != mqMonitorName && !mqMonitorName.equals(agentName)) {
                          if(mqDiscoveryData != null)
                          {
                              String qmKeys = mqDiscoveryData[MQDiscoveryPacket.MQMONITOR_QMGR_KEYS];
                              ArrayList qmgrKeyList =new ArrayList(Arrays.asList(qmKeys.split(",")));
                              mqAgents.addMQMonitorAgentName(mqMonitorName,qmgrKeyList);  
                          }
                          
                      }
                      // Remove the older messages of this mqmonitor instance.
                      else if(null != mqMonitorName && mqAgents.mqMonitorAgentMapContains(mqMonitorName) ) {
                          // get the message under the cursor
                          gmo.options = MQGMO_MSG_UNDER_CURSOR;
                          readQueue.get(msg, gmo);   
                      } 
                      // Restores browse-next after a removal, since MSG_UNDER_CURSOR would
                      // otherwise repeat on the same position.
                      gmo.options = 33;
                  }
              }catch (MQException e) {
                  // Reaching the end of the group is the only outcome that returns true.
                  if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_NO_MSG_AVAILABLE)) {
                       discoverQMMsg = false;
                       syncStatus = true;
                  } else if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_GET_INHIBITED)) {
                      logger.error(CLASS_NAME + METHOD_NAME + "MQ discovery queue " + TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE + 
                          		    " is get inhibited. Not able to read the autodiscovery message." +  
                          		    " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'." + 
                          		    " Going to suspend the reading for " + 
                          		    120000 + " milliseconds.");
                	  logger.debug(CLASS_NAME + METHOD_NAME, e);
                      syncStatus = false;
	                   try {
	                     Thread.sleep(120000L);
	                   } catch (Exception e1) {}
	                   closeQueue(readQueue);
	                   // The reopened handle replaces the shared field, so run's next read uses
	                   // it; this call still returns false.
	                   readQueue = createQueueHandle(discoveryQM);
              
                  } else {
	                   logger.error(CLASS_NAME + METHOD_NAME + "Problem in reading from queue: " + queuename + " for autodiscovery. " + e.getMessage());
	                   logger.debug(e.getMessage(), e);
	                   syncStatus = false;
                  }
                  // Every MQException ends the walk, whatever its reason code.
                  discoverQMMsg = false;
              } catch (IOException ex) {
                  logger.debug(CLASS_NAME + METHOD_NAME, ex);
                  syncStatus = false;
                  discoverQMMsg = false;
              }
          } //End While
          
      } // End if
      else {
    	  syncStatus = false;
      }
      return syncStatus;
     }
  

  /**
   * Browses the discovery messages from the queue that carry the groupID
   * and removes the older messages of this mqmonitor instance.
   *   
   * @return - Returns true once the browsing of the messages has finished.
   */
     public synchronized boolean readOldDiscoveredQMMessage() {
      String METHOD_NAME = "readOldDiscoveredQMMessage ";
      boolean discoverQMMsgGot = false;
      MQGetMessageOptions gmo = getBrowseGMO();
      MQMessage msg = new MQMessage();
      // message in group
      msg.messageFlags = MQMF_MSG_IN_GROUP;
      msg.groupId =getGroupID();
    
      while(!discoverQMMsgGot) {
          try { 
                      // Browses the first group message on entry, then the next one on each later
                      // pass once the options are switched below.
                      readQueue.get(msg, gmo);
                      String text = msg.readLine();
                      String[] mqDiscoveryData = packet.extractMQMonitorQmgrList(text);
                      if(null == mqDiscoveryData){
                          // browse next, wait
                          gmo.options = 33;
                          continue;
                      }
                      String mqMonitorName = mqDiscoveryData[MQDiscoveryPacket.MQMONITOR_AGENTNAME];
                      // Remove the older messages of this mqmonitor instance.
                      if(null != mqMonitorName && mqMonitorName.equals(agentName)) {
                          // get the message under the cursor
                          gmo.options = MQGMO_MSG_UNDER_CURSOR;
                          readQueue.get(msg, gmo);   
                      } 
                      gmo.options = 33;
              }catch (MQException e) {
                  // End of group is treated as a normal finish, and the loop still ends through
                  // the flag below.
                  if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_NO_MSG_AVAILABLE)) {
                       // All messages are read
                  } else if ((e.completionCode == MQCC_FAILED) && (e.reasonCode == MQRC_GET_INHIBITED)) {
                      logger.error(CLASS_NAME + METHOD_NAME + "MQ discovery queue " + TraceProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE + 
                          		    " is get inhibited. Not able to read the autodiscovery message." +  
                          		    " Ensure that the queue attribute 'Get Messages' is set to value 'Allowed'." + 
                          		    " Going to suspend the reading for " + 
                          		    120000 + " milliseconds.");
                	  logger.debug(CLASS_NAME + METHOD_NAME, e);
	                   try {
	                     Thread.sleep(120000L);
	                   } catch (Exception e1) {}
	                   closeQueue(readQueue);
	                   readQueue = createQueueHandle(discoveryQM);
              
                  } else {
	                   logger.error(CLASS_NAME + METHOD_NAME + "Problem in reading from queue: " + queuename + " for autodiscovery. " + e.getMessage());
	                   logger.debug(CLASS_NAME + METHOD_NAME, e);
                  }
                  // Any MQ failure also ends the browse and reports true, so the caller's publish
                  // step still runs.
                  discoverQMMsgGot = true;
              } catch (IOException ex) {
                  logger.debug(CLASS_NAME + METHOD_NAME, ex);
                  discoverQMMsgGot = true;
              }
          } //End While
      return discoverQMMsgGot;
     }
 
  /**
   * Same default-charset conversion as getMessageID, fresh per call because a get can overwrite
   * groupId on the message.
   */
  private byte[] getGroupID() {
      return "MQMonitorGrp-0".getBytes();
  }
   
  private MQGetMessageOptions getGMO() {
    MQGetMessageOptions gmo = new MQGetMessageOptions();
    // No browse or wait flags, so readMessage removes the first available message.
    gmo.options = MQGMO_NONE;
    return gmo;
  }
  private MQGetMessageOptions getBrowseGMO() {
      MQGetMessageOptions gmo = new MQGetMessageOptions();      
      // browse first, wait; match on group id
      gmo.options = 17;
      gmo.matchOptions = MQMO_MATCH_GROUP_ID;
      return gmo;
  }

   /**
    * Only the match option is set; the get options keep their defaults, with no browse flag, so
    * readDiscoveryMessage removes what it matches.
    */
   private MQGetMessageOptions getMatchGMO() {
     MQGetMessageOptions gmo = new MQGetMessageOptions();      
     // match on message id
     gmo.matchOptions = MQMO_MATCH_MSG_ID;
     return gmo;
   }

  /**
   * Accepts null and only logs close failures together with the reason name, so reopen paths can
   * call it on any handle.
   */
  private void closeQueue(MQQueue mqQueue) {
      String METHOD_NAME = "closeQueue ";
      try {
        if (mqQueue != null) {
          mqQueue.close();
        }
      } catch (MQException mqe){
       logger.debug(CLASS_NAME + METHOD_NAME + "An MQException has occured. Reason Code: " + mqe.reasonCode + " " + MQUtilities.getReasonName(mqe.reasonCode));
        logger.debug(CLASS_NAME + METHOD_NAME + mqe.getMessage(), mqe);
      }
  }
    
    
  /**
   * Starts a writer obtained through getInstance and a reader built directly with a null writer,
   * then after 10000 ms asks the discovery file modifier to set the auto-discovered queue manager.
   */
  public static void main(String[] args) {
    String agentName = "MQMonitor";
    MQDiscoveryDataWriter producer = MQDiscoveryDataWriter.getInstance(agentName,"MQAgentsAutoDiscoveryProducerThread");
    MQDiscoveryDataReader consumer = new MQDiscoveryDataReader(agentName,"MQAgentsAutoDiscoveryConsumer",null);
    consumer.start();
    producer.start();
    try {
      Thread.sleep(10000L);
    } catch (InterruptedException e) {}
    MQDiscoveryFileModifier propFileModifier = MQDiscoveryFileModifier.getInstance();
    propFileModifier.setAutoDiscoveredQueueManager();
  }

}
