package com.dorratra.util.thread;

/**
 * Defines a simple interface to factory classes which will
 * create new worker threads for a Threaded work group
 */
public interface IThreadFactory
{
   /**
    * Creates a new non-started Thread based on the runnable
    * and given name fragment (ie. the actual Thread name will vary between
    * instances, but be substantially similar).
    * 
    * @param nameFragment
    * @param toRun
    * @return Thread which still needs to be started
    */
   Thread IThreadFactory_createNewThread(String nameFragment,Runnable toRun);

   /**
    * Creates a new non-started Thread based on the runnable and given name fragment and priority (ie. the 
    * actual Thread name will vary between
    * instances, but be substantially similar).
    * 
    * @param priority Thread priority between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY
    * @param nameFragment Fragment of thread name
    * @param toRun Runnable
    * @return Thread which still needs to be started
    */
   public Thread IThreadFactory_createNewThread(int priority, String nameFragment,Runnable toRun);
}
