package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQProperties;

import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * This class is the main responsible class for the Properties Loader and abstracting away thread management 
 * and properties reloading from clients
 *
 *
 */
public class MQPropertiesController
{
         /**
          * Always null; nothing in this class uses it.
          */
         private final BlockingQueue<String> queue = null;

         private final MQPropertiesLoader propLoaderThread = new MQPropertiesLoader();

         private volatile boolean isStopHotDeploy;

         private int noOfQueueManager;

         private static volatile boolean mqPropLoaded = false;

         private static volatile MQProperties properties = null;
        
         /**
          * Creating the instance starts the loader thread during class initialization.
          */
         private static final MQPropertiesController instance = new MQPropertiesController();

         private MQPropertiesController()
         {
                 start();
         }

         public static MQPropertiesController instance() {
                 return instance;
         }

         public MQProperties getMQProperties() {
                 return properties;
         }

         public void start() {                
                 propLoaderThread.start();
         }

         /**
          * Sets the stop flag then interrupts the loader; the loader ends once it sees the flag.
          */
         public void stop() {
                 synchronized (this) {
                         isStopHotDeploy = true;
                 }
                 propLoaderThread.interrupt();
         }  

         /**
          * Each call counts one queue manager; once stopped it throws IllegalStateException.
          */
         public void increment() throws InterruptedException {
                 synchronized (this) {
                         if (isStopHotDeploy)
                                 throw new IllegalStateException();
                         noOfQueueManager++;
                 }
         }         

         private class MQPropertiesLoader extends Thread
         {
                 
                 @Override
                 public void run()
                 {
                         try {
                                 // keep reloading the properties until stopped
                                 while (true) {
                                         try {
                                                 // Locks the inner thread object, not the controller
                                                 // that stop and increment lock; the stop flag is
                                                 // volatile, so its write is still seen here.
                                                 synchronized(this)                                                                                       
                                                 {
                                                 		if (isStopHotDeploy)
                                                 			break;                                                         
                                                 }
                                        	 // Re-reads the properties in a tight loop with no
                                        	 // pause; exceptions are ignored so the loop keeps
                                        	 // running.
                                        	 properties =  MQProperties.instance();  
                                        	 List qmInstanceList = properties.getMonitorList();
                                        	 if(qmInstanceList.size() != 0){
													synchronized (this) {
														mqPropLoaded = false;
													}
                                        	 		}
                                         } catch (Exception ignored) {
                                         }
                                 }
                         } finally {
                        	 // On exit, getMQProperties returns null.
                        	 properties = null;
                         }
                 }
         }        
}
