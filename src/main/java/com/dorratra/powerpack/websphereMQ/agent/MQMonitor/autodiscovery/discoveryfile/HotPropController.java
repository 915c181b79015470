/*
 * Runs one Runnable per queue manager instance name on a shared cached thread pool, and keeps the
 * Runnable keyed by that name so that it can be asked to stop later. The class is a singleton
 * built eagerly. It also holds a list of active instance names that ignores duplicates. stop()
 * shuts the pool down for the whole process.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.TracerDriverThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for providing service for managing a pool of threads for each Queue Manager
 * to keep track of any change in the status of queue manager
 *
 *
 */
public class HotPropController
{
         private final ExecutorService exec = Executors.newCachedThreadPool();

         private static final long TIMEOUT = 5;
         
         private static final TimeUnit UNIT = TimeUnit.MILLISECONDS;

         /**
          * Entries are added in executeTracerDriverThread and never removed in this class.
          */
         private final ConcurrentMap<String, Object> activemqThreadMap =
             new ConcurrentHashMap<String, Object>(); 

         /**
          * A plain ArrayList with no locking; the getter hands out this same list.
          */
         private final List<String> qmInstanceActiveList = new ArrayList<String>();

         private static final HotPropController instance = new HotPropController();

         private HotPropController()
         {
         }

         public static HotPropController instance() {
                 return instance;
         }

         public void start() {

         }

         public void stop() throws InterruptedException {
                 exec.shutdown();
                 // Waits at most TIMEOUT UNIT, 5 ms, and ignores the boolean that says whether the
                 // tasks finished; running tasks are not interrupted.
                 exec.awaitTermination(TIMEOUT, UNIT);
         }

         public void executeTracerDriverThread(String threadQMInstance, Runnable tracerDriveThread) {
                 try{
                	 // The entry is recorded before submission, so a task rejected after shutdown
                	 // still appears as registered.
                	 activemqThreadMap.put(threadQMInstance, tracerDriveThread);
                     exec.execute(tracerDriveThread);
                 } catch (final RejectedExecutionException ignored) {
                 }
         }
         
         public void stopTracerDriverThread(String threadQMInstance) {
	    	  if (activemqThreadMap.containsKey(threadQMInstance)) {
	    			// Every Runnable stored under this name must be a TracerDriverThread, or this
	    			// cast throws ClassCastException.
	    			TracerDriverThread tracerDriveThread = (TracerDriverThread)activemqThreadMap.get(threadQMInstance);
	    			tracerDriveThread.setStatus();
	    	  }
         }
         public boolean checkTracerDriverThreadState(String threadQMInstance) {
        	  boolean state = false;
    	      // True once the name has been registered, whether or not its task is still running
    	      // or was rejected.
    	      if (activemqThreadMap.containsKey(threadQMInstance)) {
    	    	  state = true;
    			}         		
        	  return state;
          }
         
         public void setQmInstanceActiveList(String qmInstance) {
         		if (!qmInstanceActiveList.contains(qmInstance)) {
         			qmInstanceActiveList.add(qmInstance);
         		}
         }
         
   	  	public List<String> getQmInstanceActiveList() {
  	        return qmInstanceActiveList;
  	    }
}
