package com.dorratra.util.adt;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A LimitingQueue with blocking operations.  The dequeue operation
 * is blocking, allowing for threads to yield control while waiting
 * for the next node to be available.
 */
public class BlockingQueue extends LimitingQueue
{
  public BlockingQueue( String name, IModuleFeedbackChannel feedback )
  {
    super( name, feedback );
  }
  
  /**
   * Wakes every waiter, timed and untimed alike, and only when the parent accepted the item.
   */
  public synchronized boolean enqueue( Object data )
  {
    boolean rc = super.enqueue( data );
    if ( rc )
    {
      notifyAll();
    }
    return rc;
  }
  
  public synchronized Object dequeue()
      throws InterruptedException
  {
    // The loop guards against spurious wakeups and against losing the item to a competing dequeue.
    while ( isEmpty() )
    {
      wait();
    }
    return super.dequeue();
  }
  
  public synchronized Object dequeue( long timeoutInMillis )
  throws DequeueTimedOutException, InterruptedException
  {
    // A timeout of 0 or less means wait(0), which waits with no limit, and no timing is kept.
    while ( isEmpty() )
    {
      try
      {  
        long start = 0; 
        long finish = 0;
        if (timeoutInMillis > 0)
          start = MasterClock.currentTimeMillis();
        
        wait( timeoutInMillis );
        
        if (timeoutInMillis > 0)
        {
          finish = MasterClock.currentTimeMillis();
          // The remaining time is shrunk after each wakeup. For 100 ms with a wakeup at 30 ms, 70
          // ms is left; a wakeup at or past 100 ms throws.
          if (start + timeoutInMillis > finish)
          { // We have not yet timed out
            timeoutInMillis -= finish - start;
          }
          else 
            throw new DequeueTimedOutException();
        }
      }
      catch ( InterruptedException _e ) 
      {
      }
    }      
    return super.dequeue();
  }
  
  /**
   * The interruptable version of this is necessary to give subtypes the capability
   * to break out of the dequeue method in an orderly manner.
   */
  public synchronized Object interruptableDequeue()
      throws InterruptedException
  {
    while ( isEmpty() )
    {
      wait();
    }
    return super.dequeue();
  }
  
  /**
   * The interruptable version of this is necessary to give subtypes the capability
   * to break out of the dequeue method in an orderly manner.
   */
  public synchronized Object interruptableDequeue( long timeoutInMillis )
  throws InterruptedException, DequeueTimedOutException
  {
    while ( isEmpty() )
    {
      long start = 0; 
      long finish = 0;
      if (timeoutInMillis > 0)
        start = MasterClock.currentTimeMillis();
      
      // Unlike dequeue(long), an interrupt here propagates to the caller.
      wait( timeoutInMillis );
      
      if (timeoutInMillis > 0)
      {
        finish = MasterClock.currentTimeMillis();
        if (start + timeoutInMillis > finish)
        { // We have not yet timed out
          timeoutInMillis -= finish - start;
        }
        else 
          throw new DequeueTimedOutException();
      }
    }      
    return super.dequeue();
  }
}
