package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;

/**
 * Runs each task on the calling thread before execute returns, so exceptions from the task reach
 * the caller.
 */
public class SynchronousExecutor implements Executor
{

   public void execute(Runnable r)
   {
      r.run();
   }//end method execute(Runnable)

}//end class SynchronousExecutor
