package com.dorratra.util.heartbeat;

/**
Extend this class to kick off a timed behavior.
*/
public abstract class WaitAndExecuteBehavior implements ITimestampedRunnable {
  private IRegisteredBehavior fBehaviorHandle;

  public WaitAndExecuteBehavior( IntervalHeartbeat register, long wait, String name )
    {
    IRegisteredBehavior behavior = register.addBehavior( this, name, true, wait,
        // set the first run time
        // now + wait
        System.currentTimeMillis() + wait );

    fBehaviorHandle = behavior;
    }

  abstract protected boolean execute();

  public void ITimestampedRunnable_execute( long nowInMillis )
    {
    // Returning true removes the behavior. Removal happens during its own run, so it is marked
    // deleted and not requeued.
    if ( execute() )
      {
      fBehaviorHandle.close();
      }
    }

  public void kill()
    {
    fBehaviorHandle.close();
    }
}
