package com.dorratra.util.thread;

/**
 * Default thread factory which allows you to configure the thread factory
 * to generate daemon threads or user threads. Implementation
 * of IThreadFactory
 */
public class DefaultThreadFactory implements IThreadFactory
{
   private final boolean 			fGenerateDaemons;
   
   /**
    * Named values for the constructor argument, so a call site reads as daemon or user rather than
    * a bare true or false.
    */
   public static final boolean	kGenerateDaemonThreads = true;
   public static final boolean	kGenerateUserThreads = false;
   
   /**
    * Creates a thread factory which will generate either daemon threads
    * (which will not hold up JVM shutdown if they are still alive) or user threads
    * 
    * @param generateDaemons true to create Daemon threads; false to create User threads
    */
   public DefaultThreadFactory( boolean generateDaemons )
   {
      fGenerateDaemons = generateDaemons;
   }
   
   /* (non-Javadoc)
    * @see com.dorratra.util.thread.IThreadFactory#IThreadFactory_createNewThread(java.lang.String, java.lang.Runnable)
    */
   public Thread IThreadFactory_createNewThread( String nameFragment, Runnable toRun )
   {
      // Delegates with Thread.NORM_PRIORITY, so both overloads produce threads configured the same
      // way apart from priority.
      return IThreadFactory_createNewThread( Thread.NORM_PRIORITY, nameFragment, toRun );
   }

   /* (non-Javadoc)
    * @see com.dorratra.util.thread.IThreadFactory#IThreadFactory_createNewThread(int, java.lang.String, java.lang.Runnable)
    */
   public Thread IThreadFactory_createNewThread( int priority, String nameFragment, Runnable toRun )
   {
      // The name fragment is used as the whole thread name; this factory adds no suffix, so
      // threads from one factory may share a name.
      Thread result = new Thread(toRun, nameFragment);
      result.setDaemon(this.fGenerateDaemons);
      // setPriority throws IllegalArgumentException if priority lies outside
      // MIN_PRIORITY..MAX_PRIORITY. The thread is returned unstarted.
      result.setPriority(priority);
      return result;
   }
}
