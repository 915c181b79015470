package com.dorratra.util.heartbeat;

import com.dorratra.util.IComparer;
import com.dorratra.util.adt.PriorityQueue;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.DefaultThreadFactory;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 Runs registered behaviors periodically on a single underlying thread.<br>
 <br>
 The heartbeat degrades gracefully with respect the schedule of the operations
 it is requested to perform, and the system clock - in the event that it is
 determined that the system clock has gone backwards, the heartbeat sorts out
 the situation.<br>
 <br>
 There are no guarantees that any particular method call will execute without
 getting queued. Things will be reliable after a given operation completes, but
 order may not be preserved.
*/

public final class IntervalHeartbeat
  {
  public final static boolean kRunFirst = true;
  public final static boolean kWaitFirst = !kRunFirst;
  public final static boolean kActive = true;
  public final static boolean kInactive = !kActive;

  private static final Module sModule = new Module( "IntervalHeartbeat" );

  private final String                   fName;
  private final IModuleFeedbackChannel   fFeedback;
  private final IStringLocalizer         fLocalizer;
  private final Thread                   fUnderlyingThread;
  
  /**
   The node that is currently executing a behavior.<br>
   <br>
   Access must be synchronized thru getStateLock().
  */

  private BehaviorNode                   fCurrentlyExecuting;

  /**
   Collection of all registered BehaviorNodes - protect with getStateLock()
  */

  private ArrayList                      fBehaviorList;

  /**
   Active BehaviorNodes ordered by next execution time - protect with
   getStateLock()
  */

  private PriorityQueue                  fBehaviorQueue;

  /**
   The fastest speed for this heartbeat. All behaviors requesting a delay less
   than this value will be forced to this value.
  */

  private long                           fMinimumPeriodInMillis;

  /**
   Set to true to cause the heartbeat to die, and exit at the next
   opportunity.
  */

  private boolean                        fDead;

  /**
   The last time in milliseconds from the system clock.
  */

  private long                           fLastSystemTimeInMillis;

  /**
   Maximum amount the time can be adjusted before assuming a clock change has
   occurred
  */

  private final static long fMaxClockAdjustInMillis = 15000;

  /**
   How long a behavior can execute before it's made noise about. IntervalHeartbeat is meant for short interval jobs.
  */
  protected final static long kMaxBehaviorExecTime = 1*60*1000;

  /**
   How often we run checks on the behaviors - every two minutes.
  */

  private final static long kCheckBehaviorInterval = 2*60*1000;

  /**
   Are we logging debug info?
  */

  private boolean fDebug = false;

  /**
   For the audit, keep track of all the heartbeats. Check and cleanup weak refs.
  */

  private static final ArrayList sStartedHeartbeats = new ArrayList();

  private static BehaviorNode[] kEmptyBehaviorNodeArray = new BehaviorNode[ 0 ];
  private static Object sCheckBehaviorLock = new Object();
  private static long sLastCheckBehaviorTime = 0;

  /**
   Creates a heartbeat whose thread is made by the given thread factory.<br>
   <br>
   PRECONDITION: minimumPeriodInMillis &gt;= 0
  */

  public IntervalHeartbeat
    (String                 name,
     IThreadFactory         threadFactory,
     IModuleFeedbackChannel feedback,
     IStringLocalizer       localizer,
     long                   minimumPeriodInMillis
    )
    {
    Assertion.wilyAssert( false );

    fName = name;

    fFeedback = feedback;

    fLocalizer = localizer;

    fUnderlyingThread =
      threadFactory.IThreadFactory_createNewThread
        ( name + " Heartbeat", new HeartbeatRunnable() );

    fBehaviorList = new ArrayList();
    fBehaviorQueue =
      new PriorityQueue
        ( new NodeComparer() );

    fCurrentlyExecuting = null;
    fMinimumPeriodInMillis = minimumPeriodInMillis;

    fLastSystemTimeInMillis =
      MasterClock.currentTimeMillis();

    fDebug =
      feedback.isDebugEnabled( sModule );
    }

  /**
   Use a default threadfactory.
  */

  public IntervalHeartbeat
    (String                 name,
     IModuleFeedbackChannel feedback,
     IStringLocalizer       localizer,
     long                   minimumPeriodInMillis
    )
    {
    this
      ( name,
        new DefaultThreadFactory( true ),
        feedback,
        localizer,
        minimumPeriodInMillis
      );
    }

  /**
   Use the default threadfactory and no minimum period.
  */

  public IntervalHeartbeat
    (String                 name,
     IModuleFeedbackChannel feedback,
     IStringLocalizer       localizer
    )
    {
    this( name, feedback, localizer, 0 );
    }

  /**
   Use no minimum period.
  */

  public IntervalHeartbeat
    (String                 name,
     IThreadFactory         threadFactory,
     IModuleFeedbackChannel feedback,
     IStringLocalizer       localizer
    )
    {
    this
      ( name,
        threadFactory,
        feedback,
        localizer,
        0
      );
    }

  public IModuleFeedbackChannel getModuleFeedback()
    {
    return fFeedback;
    }

  public IStringLocalizer getStringLocalizer()
    {
    return fLocalizer;
    }

  public String getName()
    {
    return fName;
    }

  public long getMinimumPeriodInMillis()
    {
    return fMinimumPeriodInMillis;
    }

  /**
   Gets the number of registered behaviors. May not exactly reflect the number
   of executing behaviors.
  */

  public int getBehaviorCount()
    {
    synchronized( getStateLock() )
      {
      return fBehaviorList.size();
      }
    }

  /**
   Add a non-countdown behavior
  */

  public IRegisteredBehavior addBehavior
    (ITimestampedRunnable behavior,
     String               name,
     boolean              initiallyActive,
     long                 periodInMillis,
     boolean              runFirst
    )
    {
    BehaviorNode result =
      new BehaviorNode
        ( MasterClock.currentTimeMillis(),
          behavior,
          name,
          initiallyActive,
          periodInMillis,
          computeActualDelay( periodInMillis ),
          runFirst
        );

    addBehaviorCommon( result );

    return result;
    }

  public IRegisteredBehavior addBehavior(ITimestampedRunnable behavior, String name, boolean initiallyActive,
      long periodInMillis, long firstRunTime) {
    BehaviorNode result = new BehaviorNode(MasterClock.currentTimeMillis(), behavior, name, initiallyActive, periodInMillis,
        computeActualDelay(periodInMillis), firstRunTime);
    addBehaviorCommon(result);
    return result;
  }

  /**
   Add a countdown behavior. A total execution count of &lt;= 0 is treated
   as 1.
  */

  public IRegisteredBehavior addBehavior
    (ITimestampedRunnable behavior,
     String               name,
     boolean              initiallyActive,
     long                 periodInMillis,
     boolean              runFirst,
     int                  totalExecutionCount
    )
    {
    Assertion.wilyAssert( false );

    // Zero or negative counts become 1, so a countdown behavior always runs at least once before
    // it is removed.
    if ( totalExecutionCount <= 0 )
      {
      totalExecutionCount = 1;
      }

    BehaviorNode result =
      new BehaviorNode
        ( MasterClock.currentTimeMillis(),
          behavior,
          name,
          initiallyActive,
          periodInMillis,
          computeActualDelay( periodInMillis ),
          runFirst,
          totalExecutionCount
        );

    addBehaviorCommon( result );

    return result;
    }

  /**
   Remove a registered behavior from the heartbeat. A behavior that is
   currently executing is marked as deleted and will not be requeued.
   *
   * @param behaviorNodeTowel The registered behavior to remove.
   * @return True if the behavior was removed from both the list and the queue.
  */

  public boolean removeBehavior
    (IRegisteredBehavior behaviorNodeTowel)
    {
    Assertion.wilyAssert( false,
      "null behavior in IntervalHeartbeat.removeBehavior");

    return
      removeCommon( behaviorNodeTowel );
    }

  /**
   Reschedules every queued behavior from now, based on its runFirst flag and
   first run time, and rebuilds the queue.
  */

  public void syncAllBehaviors()
    {
    synchronized( getStateLock() )
      {
      long now = MasterClock.currentTimeMillis();
      // Only queued nodes are rescheduled. Inactive nodes and the node currently executing keep
      // their old appointment times.
      BehaviorNode[] all =
        (BehaviorNode[]) fBehaviorQueue.toArray( kEmptyBehaviorNodeArray );

      // reheap all the behaviors

      for ( int i = 0; i < all.length; i++ )
        {
        BehaviorNode b = all[ i ];

        b.scheduleBasedOnRunFirstFlagAndFirstRunTime( now );
        }

      // A new heap is built because every key changed. Reinserting into the old heap would rely on
      // an order that no longer holds.
      fBehaviorQueue =
        new PriorityQueue
          ( new NodeComparer(),
            all.length
          );

      // ... and stick them back in the queue

      for ( int i = 0; i < all.length; i++ )
        {
        fBehaviorQueue.insert( all[ i ] );
        }

      // if there was something in the queue before we shook it up, then
      // the heartbeat has to get interrupted so that things are sure to
      // get a chance to run

      if ( all.length != 0 )
        {
        interruptUnderlyingThreadIfNecessary();
        }
      }
    }

  /**
   Registers the heartbeat for auditing and starts the underlying Thread.
  */

  public void start()
    {
    try
      {
      audit_track( this );
      // A second start throws IllegalThreadStateException, which is ignored. The heartbeat is
      // tracked for audit before the thread starts.
      fUnderlyingThread.start();
      }
    catch ( IllegalThreadStateException e )
      {
      // thrown if the thread has already been started
      }
    }

  /**
   Put a behavior into the list, and into the queue if it is active.
  */

  private void addBehaviorCommon
    (BehaviorNode node)
    {
    synchronized( getStateLock() )
      {
      fBehaviorList.add( node );

      if ( node.isActive() )
        {
        fBehaviorQueue.insert( node );
        }

      interruptUnderlyingThreadIfNecessary();
      }
    }

  /**
   Remove the behavior from the list and queue. If it is currently executing,
   mark it as deleted so it is not requeued. Returns false if the behavior was
   not found.
  */

  private boolean removeCommon
    (IRegisteredBehavior behavior)
    {
    boolean result;

    synchronized( getStateLock() )
      {
      boolean queueResult = false;
      boolean listResult = false;

      listResult = fBehaviorList.remove( behavior );

      // Membership in the queue follows the active flag, except for the executing node, which is
      // out of the queue until it is reinserted.
      if ( behavior.IRegisteredBehavior_isActive() )
        {
        // active behaviors are queued unless they are executing

        if ( behavior == fCurrentlyExecuting )
          {
          // cannot dequeue it, it is running

          fCurrentlyExecuting.markAsDeleted();
          queueResult = true;
          }
        else // not executing, remove it from the queue
          {
          queueResult = fBehaviorQueue.remove( behavior );
          }
        }
      else // inactive behaviors are not in the queue
        {
        queueResult = true;
        }

      // The result is true only if the node was both in the list and, where it applies, in the
      // queue. A duplicate remove returns false.
      result = listResult && queueResult;
      }
    
    return result;
    }

  /**
   Remove the behavior ignoring failures. Used internally to remove behaviors
   that have finished their countdowns.
  */

  private void removeBehaviorIgnoringFailures
    (IRegisteredBehavior behavior)
    {
    removeCommon( behavior );
    }

  /**
   Marks the heartbeat as dead and wakes its thread so that it can exit.
  */

  public void tearDownIntervalHeartbeat()
    {
    setDead();

    synchronized( getStateLock() )
      {
      interruptUnderlyingThreadIfNecessary();
      }
    }

  private Object getStateLock()
    {
    return this;
    }

  private Thread getUnderlyingThread()
    {
    return fUnderlyingThread;
    }

  /**
   Interrupt the heartbeat thread, unless a behavior is executing, so that it
   re-examines the queue - e.g. after a behavior has been added or the
   heartbeat has been torn down.
   */

  private void interruptUnderlyingThreadIfNecessary()
    {
    // The thread is never interrupted while a behavior runs, so the interrupt does not land in
    // behavior code. The pass after the behavior rereads the queue anyway.
    if ( fCurrentlyExecuting == null )
      {
      getUnderlyingThread().interrupt();
      }
    }

  /**
   Uses the provided minimum period in this instance to determine what the
   minimum allowable delay for a behavior on this instance of Heartbeat is.
   This allows us to enforce a minimum time delay between behavior executions.
  */

  private long computeActualDelay
    (long requestedDelayInMillis)
    {
    Assertion.wilyAssert( false );

    // Delays below the minimum period are raised to it. For example, with a minimum of 500 and a
    // request of 100, the delay is 500. A minimum of 0 leaves every request as it is.
    if ( requestedDelayInMillis >= getMinimumPeriodInMillis() )
      {
      return requestedDelayInMillis;
      }
    else
      {
      return getMinimumPeriodInMillis();
      }
    }

  /**
   True if no behavior is queued.
  */

  private boolean isQueueEmpty()
    {
    boolean empty;

    synchronized( getStateLock() )
      {
      empty = fBehaviorQueue.isEmpty();
      }

    return empty;
    }

  /**
   Run thru a single step in the execution sequence for an IntervalHeartbeat.
   Grab the next ready behavior, if there is one, and execute it. Return the
   sleep time, the amount of time to wait until the next behavior in line
   becomes eligible.
  */

  private long executeNextBehaviorAndCalculateSleepTime()
    {
    if ( isQueueEmpty() )
      {
      return 0;
      }

    long now = MasterClock.currentTimeMillis();

    // A drop of more than fMaxClockAdjustInMillis (15000 ms) since the last pass is treated as the
    // clock being turned back. For example, last = 100000 and now = 80000 gives 20000 > 15000.
    // Smaller backward steps are tolerated and only delay behaviors slightly.
    if ( fLastSystemTimeInMillis - now > fMaxClockAdjustInMillis )
      {
      getModuleFeedback().logImmediate
        ( SeverityLevel.WARN,
          sModule,
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
            ( "System_Clock_Turned_Back_Message",
              Long.toString( fMaxClockAdjustInMillis / 1000 )
            )
        );

      // all nodes that have an execution appointment after their
      // actualDelay has elapsed must be rescheduled

      synchronized( getStateLock() )
        {
        // The queue is copied into an array so that nodes can be removed and reinserted while the
        // loop runs.
        BehaviorNode[] nodes =
          (BehaviorNode[]) fBehaviorQueue.toArray
            ( new BehaviorNode[ fBehaviorQueue.getSize() ] );

        for ( int i = 0; nodes.length > i ; i++ )
          {
          BehaviorNode node = nodes[ i ];

          // After a clock turn-back, a node due later than one full delay from now would otherwise
          // wait for the lost time as well. For example, with now = 80000, a delay of 5000 and an
          // appointment of 104000, the node is pulled in to 85000.
          if ( node.getNextExecutionAppointment()
                 > now + node.getActualDelayInMillis()
             )
            {
            // The node is removed before its time changes and then reinserted. Changing the key of
            // a node still in the heap would break the heap order.
            if ( fBehaviorQueue.remove( node ) )
              {
              node.scheduleForNowPlusDelay( now );

              fBehaviorQueue.insert( node );
              }
            }
          }
        }
      }

    // This is recorded on every pass, so the turn-back check compares only consecutive passes.
    fLastSystemTimeInMillis = now;

    // Only the queue head is considered, so at most one behavior runs per pass. The loop comes
    // straight back when the returned wait is zero.
    BehaviorNode behaviorNode = computeNextStep( now );

    if ( behaviorNode != null )
      {
      // The behavior runs without holding the state lock. Other threads can add, remove or toggle
      // behaviors meanwhile, and those calls see fCurrentlyExecuting set.
      behaviorNode.execute( now );
      }

    long waitPeriod = reinsertAndComputeWaitTime( behaviorNode, now );
    
    // This throttled check is shared by all heartbeats through static state, so it runs at most
    // once per kCheckBehaviorInterval in total.
    checkForStuckBehaviors( fFeedback, now );

    return waitPeriod;
    }

  /**
   Dequeues the head of the queue if it is eligible to run now, and marks it
   as the currently executing node. Returns null otherwise. It is the caller's
   responsibility to requeue the node, or remove it if it is a countdown that
   has finished.
  */

  private BehaviorNode computeNextStep
    (long now)
    {
    Assertion.wilyAssert( false );

    BehaviorNode bNode;

    synchronized( getStateLock() )
      {
      bNode = (BehaviorNode) fBehaviorQueue.peek();

      // A node is eligible when its appointment is at or before now. The queue is ordered by
      // appointment, so if the head is not due, nothing is.
      if ( bNode.isEligible( now ) )
        {
        // fCurrentlyExecuting is set while the lock is held. This is what stops removeCommon and
        // changeEnableState from touching the queue for this node, and stops interrupts from
        // reaching the running behavior.
        fCurrentlyExecuting =
          (BehaviorNode) fBehaviorQueue.dequeue();

        // clear out any pending interrupt

        Thread.interrupted();

        return fCurrentlyExecuting;
        }
      }

    return null;
    }

  /**
   Requeue the executed node if it should run again, or remove it if it is a
   countdown that has finished. Then compute the wait until the head of the
   queue is due.
  */

  private long reinsertAndComputeWaitTime
    (BehaviorNode node,
     long now
    )
    {
    synchronized( getStateLock() )
      {
      if ( node != null )
        {
        // order is significant

        if ( node.shouldRequeue() )
          {
          // return it to its rightful queue

          fBehaviorQueue.insert( node );
          }
        else if ( node.isCountdown() )
          {
          if ( node.finishedCountingDown() )
            {
            // Failures are ignored here because the node is already out of the queue, and it may
            // already have been removed from the list by a caller.
            removeBehaviorIgnoringFailures( node );
            }
          }

        // there's nothing running when the wait time is computed

        fCurrentlyExecuting = null;
        }

      // compute it as late as possible

      BehaviorNode newHead =
        (BehaviorNode) fBehaviorQueue.peek();

      long result;

      if ( newHead == null )
        {
        result = 0;
        }
      else
        {
        // The wait is measured to the new head, which may be a different node from the one just
        // run. It is zero if the head is already due.
        result = newHead.computeWaitTimeInMillis( now );
        }

      return result;
      }
    }

  /**
   If the queue is empty, wait until the thread is interrupted. We throw away
   the exception, examine the queue state, and calculate our sleep time based
   on that.
  */

  private void waitForBehaviorIfEmpty()
    {
    synchronized( getStateLock() )
      {
      // The state lock is reentrant, so isQueueEmpty can take it again here. Waiting on this
      // releases the lock so that adders can get in and interrupt the thread.
      if ( isQueueEmpty() )
        {
        // adding a behavior or tearing down the heartbeat interrupts the wait

        try
          {
          // Nothing calls notify on this lock, so the wait ends only through an interrupt from
          // interruptUnderlyingThreadIfNecessary, or a spurious wakeup.
          wait();
          }
        catch ( InterruptedException eek )
          {
          // either we've got a new dead status or something has been
          // added to the priority queue
          }
        }
      }
    }

  /**
   Turn off/on a behavior. A behavior that is currently executing is not
   moved in or out of the queue; it is requeued afterwards according to its
   new state.
  */

  private void changeEnableState
    (BehaviorNode node,
     boolean newState
    )
    {
    synchronized( getStateLock() )
      {
      boolean current = node.isActive();

      // Nothing happens when the state does not change. Without this check a second enable would
      // insert the node into the queue twice.
      if ( current != newState )
        {
        // An unregistered node only has its flag set and never enters the queue.
        if ( fBehaviorList.contains( node ) )
          {
          // behavior is currently executing, can't do shift - gotta wait

          if ( fCurrentlyExecuting != node )
            {
            if ( newState )
              {
              Assertion.wilyAssert( false );

              fBehaviorQueue.insert( node );
              }
            else // disabling something - remove it
              {
              Assertion.wilyAssert( false );

              fBehaviorQueue.remove( node );
              }

            interruptUnderlyingThreadIfNecessary();
            }
          }

        // The flag is set after the queue change, and always under the lock, so the queue and
        // isActive agree for every other thread.
        node.setActive( newState );
        }
      }
    }

  /**
   Marks the heartbeat as dead; its thread exits at the next opportunity.
  */

  private void setDead()
    {
    fDead = true;
    }

  private boolean isDead()
    {
    return fDead;
    }

  // *************************************************************************
  // *************************************************************************
  // ******************************* NodeComparer *******************************
  // *************************************************************************
  // *************************************************************************

  /**
   Used by the sorted heap to determine ordering of items.
  */

  private static class NodeComparer
    implements IComparer
    {
    public boolean lessThan
      (Object obj1,
       Object obj2
      )
      {
      if ( ((BehaviorNode) obj1).fNextExecutionTimeInMillis
             < ((BehaviorNode) obj2).fNextExecutionTimeInMillis
         )
        {
        return true;
        }
      else
        {
        return false;
        }
      }

    public boolean equalTo
      (Object obj1,
       Object obj2
      )
      {
      // used by remove - do Object equality, basically

      return obj1.equals( obj2 );
      }
    }

  // *************************************************************************
  // *************************************************************************
  // *************************** HeartbeatRunnable **************************
  // *************************************************************************
  // *************************************************************************

  private class HeartbeatRunnable
    implements Runnable
    {
    public HeartbeatRunnable()
      {
      }

    /**
     Sync all behaviors, for the case where we are started after some behaviors
     have been added, then run behaviors until the heartbeat is dead.
    */

    public void run()
      {
      // Behaviors added before start were scheduled from their creation time. Syncing reschedules
      // them from the moment the thread actually starts.
      syncAllBehaviors();


      while ( ! isDead() )
        {
        try
          {
          try
            {
            waitForBehaviorIfEmpty();

            long sleepTime = executeNextBehaviorAndCalculateSleepTime();

            // A zero sleep means either that the head is already due or that the queue was empty.
            // In both cases the loop goes straight back to waitForBehaviorIfEmpty.
            if ( sleepTime > 0 )
              {
              Thread.sleep( sleepTime );
              }
            }
          catch ( InterruptedException eek )
            {
            }
          }
        catch ( Throwable t )
          {
          getModuleFeedback().error( t );
          }
        }
      }
    }

  // *************************************************************************
  // *************************************************************************
  // ****************************** BehaviorNode ******************************
  // *************************************************************************
  // *************************************************************************

  /**
   A registered behavior together with its scheduling and countdown state.
  */

  public final class BehaviorNode
    implements IRegisteredBehavior
    {
    /**
     The behavior that we are wrapping.
    */

    private final ITimestampedRunnable            fBehavior;

    /**
     Name of this behavior
    */

    private final String            fName;

    /**
     The delay originally requested for this behavior.
    */

    private final long              fRequestedDelayInMillis;

    /**
     The delay between executions in milliseconds. At least the minimum period
     of the heartbeat when added, but may be changed with setPeriod().
    */

    private long                    fActualDelayInMillis;

    /**
     The time at which this will be executed next.
    */

    public long                     fNextExecutionTimeInMillis;

    /**
     Set to true once the behavior has been removed from the heartbeat.
    */

    private boolean                 fHasBeenRemoved;

    /**
     What it sounds like. If true, the behavior will be put in the eligibility
     set for the next instant.
    */

    private final boolean           fRunFirst;

    /**
     Whether this behavior is active, i.e. scheduled for execution.
    */

    private boolean                 fCurrentlyActive;

    /**
     True if this behavior is only executed a limited number of times.
    */

    private final boolean           fHasCountdown;

    /**
     The target number of executions. Countdown internal mechanism, for class
     use only.
    */

    private final int               fTargetExecutions;

    /**
     The number of times this has been executed. Countdown internal mechanism,
     for class use only.
    */

    private int                     fTotalExecutions;

    /**
     First run time for behaviors that have delayed but specialized first runs.
    */

    private final long              fFirstRunTime;

    /**
     For synchronization of the execution start time stamp
    */

    private final Object            fExecutionTimeLock;

    /**
     The time stamp set when this node takes over the Thread for execution.
     When it is done executing, it sets it back to zero.

     Used to measure the amount of time in a behavior execution. Used when
     detecting and flagging stalls.

     Synchronized: protected by fExecutionTimeLock
    */

    private long                    fExecutionStartTimeStamp;

    /**
     Initializes the node and schedules it based on the runFirst flag and the
     first run time.
    */

    private BehaviorNode
      (long                           now,
       ITimestampedRunnable           target,
       String                         name,
       boolean                        activeState,
       long                           delayInMillis,
       long                           actualDelayInMillis,
       boolean                        runFirst,
       boolean                        hasCountdown,
       int                            targetExecutions,
       long                           firstRunTime
      )
      {
      Assertion.wilyAssert( false );
      Assertion.wilyAssert( false );
      Assertion.wilyAssert( false );
      Assertion.wilyAssert( false );
      Assertion.wilyAssert( false );
      Assertion.wilyAssert( false );
      Assertion.wilyAssert( false );

      fTargetExecutions = targetExecutions;
      fTotalExecutions = 0;

      fBehavior = target;
      fName = name;
      fCurrentlyActive = activeState;
      fRequestedDelayInMillis = delayInMillis;
      fActualDelayInMillis = actualDelayInMillis;
      fRunFirst = runFirst;

      fHasCountdown = hasCountdown;

      fFirstRunTime = firstRunTime;

      fExecutionTimeLock = new Object();
      fExecutionStartTimeStamp = 0;

      // The schedule is computed here, once. syncAllBehaviors recomputes it only for nodes that
      // are in the queue at that time.
      scheduleBasedOnRunFirstFlagAndFirstRunTime( now );
      }

    /**
     Normal form of an externally added period 
    */

    public BehaviorNode
      (long                         now,
       ITimestampedRunnable         target,
       String                       name,
       boolean                      activeState,
       long                         delayInMillis,
       long                         actualDelayInMillis,
       boolean                      runFirst
      )
      {
      this
        (now, target, name, activeState, delayInMillis, actualDelayInMillis, runFirst, false, 0, 0);
      }

    /**
     Constructor for client-request call, with first run time
    */

    public BehaviorNode
      (long                         now,
       ITimestampedRunnable         target,
       String                       name,
       boolean                      activeState,
       long                         delayInMillis,
       long                         actualDelayInMillis,
       long                         firstRunTime
      )
      {
      this
        ( now, target, name, activeState, delayInMillis, actualDelayInMillis, false, false, 0, firstRunTime);
      }

    /**
     Constructor for a countdown behavior.
    */

    public BehaviorNode
      (long                            now,
       ITimestampedRunnable            target,
       String                          name,
       boolean                         activeState,
       long                            delayInMillis,
       long                            actualDelayInMillis,
       boolean                         runFirst,
       int                             countdownValue // same as targetExecutions
      )
      {
      this
        ( now,
          target,
          name,
          activeState,
          delayInMillis,
          actualDelayInMillis,
          runFirst,
          true,
          countdownValue,
          0
        );

      Assertion.wilyAssert( false );
      }

    /**
     Marks this node as removed, so it will not be requeued.
    */

    public void markAsDeleted()
      {
      fHasBeenRemoved = true;
      }

    /**
     True unless this node has been removed.
    */

    private boolean isAlive()
      {
      return ! fHasBeenRemoved;
      }

    /**
     Returns true if this behavior is active.
    */

    public boolean isActive()
      {
      return fCurrentlyActive;
      }

    /**
     Sets the active flag. The caller is responsible for keeping the queue in
     step.
    */

    public void setActive
      (boolean newState)
      {
      fCurrentlyActive = newState;
      }

    /**
     Determines if it's time to stop the party. TargetExecutions will always
     be zero if this behavior does not have a countdown.
    */

    public boolean finishedCountingDown()
      {
      // return true if it has been executed targetExecutions times,
      // false otherwise

      boolean result = false;

      if ( fHasCountdown )
        {
        result =
        fTotalExecutions >= fTargetExecutions;
        }
      else
        {
        // if there is no countdown, it never finishes

        result = false;
        }

      return result;
      }

    /**
     True if this node is alive, active and has not finished its countdown,
     so it should go back into the queue.
    */

    public boolean shouldRequeue()
      {
      if
        (   isAlive()
          &&  isActive()
          &&  ( ! finishedCountingDown() )
        )
        {
        return true;
        }
      else
        {
        return false;
        }
      }

    /**
     Schedule the next execution one delay from now.
    */

    public void scheduleForNowPlusDelay
      (long now)
      {
      Assertion.wilyAssert( false );

      fNextExecutionTimeInMillis = now + getActualDelayInMillis();
      }

    /**
     Schedule the next execution at the given first run time.
    */

    public void scheduleForFirstRunTime
      (long firstRunTime)
      {
      Assertion.wilyAssert( false );

      fNextExecutionTimeInMillis = firstRunTime;
      }

    /**
     This is used when fRunFirst is explicitly set.
    */

    public void scheduleForNow
      (long now)
      {
      Assertion.wilyAssert( false );

      fNextExecutionTimeInMillis = now;
      }

    /**
     This is used where the schedule time is dependent on the runFirst flag
     and the first run time.
    */

    public void scheduleBasedOnRunFirstFlagAndFirstRunTime
      (long now)
      {
      Assertion.wilyAssert( false );

      if ( fRunFirst )
        {
        scheduleForNow( now );
        }
      else if ( fFirstRunTime != 0 )
        {
        scheduleForFirstRunTime( fFirstRunTime );
        }
      else
        {
        scheduleForNowPlusDelay( now );
        }
      }

    /**
     Return the time at which this behavior is next due.
    */

    public long getNextExecutionAppointment()
      {
      return fNextExecutionTimeInMillis;
      }

    /**
     Determines if the time is now (or was between the last tick and now) for this
     behavior to get a chance to run.
    */

    public boolean isEligible
      (long nowInMillis)
      {
      Assertion.wilyAssert( false );

      if ( getNextExecutionAppointment() <= nowInMillis )
        {
        return true;
        }
      else
        {
        return false;
        }
      }

    /**
     Milliseconds until this behavior is due, or zero if it is already due.
    */

    public long computeWaitTimeInMillis
      (long nowInMillis)
      {
      Assertion.wilyAssert( false );
      Assertion.wilyAssert( false );

      long target = getNextExecutionAppointment();

      if ( nowInMillis >= target )
        {
        return 0;
        }
      else
        {
        return target - nowInMillis;
        }
      }

    /**
     Yield the amount of time this behavior has been executing in millis. Access
     must be synchronized thru the fExecutionTimeLock
    */

    public long computeExecutionTimeInMillis
      (long nowInMillis)
      {
      synchronized( fExecutionTimeLock )
        {
        // A timestamp of 0 means the node is not executing, so it reports no execution time.
        if ( fExecutionStartTimeStamp == 0 )
          {
          return 0;
          }

        long execTime = nowInMillis - fExecutionStartTimeStamp;

        // If the clock went back during a run the difference could be negative, so it is clamped
        // to 0.
        if ( execTime < 0 )
          {
          return 0;
          }
        else
          {
          return execTime;
          }
        }
      }

    /**
     Update the execution start timestamp. Used by the execution time
     computation, to determine which behaviors are stuck.
    */

    public void updateExecutionTimeInMillis
      (long nowInMillis)
      {
      synchronized( fExecutionTimeLock )
        {
        fExecutionStartTimeStamp = nowInMillis;
        }
      }

    /**
     Get the current actual delay. May differ from the requested delay if that
     was below the minimum period or the period has been changed.
    */

    public long getActualDelayInMillis()
      {
      return fActualDelayInMillis;
      }

    /**
     Set the actual delay interval. Works for countdowns too.
    */

    public void setActualDelayInMillis
      (long delay)
      {
      fActualDelayInMillis = delay;
      }

    /**
     Each behavior node gets a name so that we can audit exceptions.
    */

    public String getName()
      {
      return fName;
      }

    /**
     Run the behavior, count a successful execution, and schedule the next
     one. Exceptions are logged, not thrown.
    */

    public void execute
      (long nowInMilliseconds)
      {
      try
        {
        // mark the start so that stuck behaviors can be detected

        updateExecutionTimeInMillis( nowInMilliseconds );

        fBehavior.ITimestampedRunnable_execute( nowInMilliseconds );

        // The timestamp is reset to 0 so that the stuck check stops reporting this node.
        updateExecutionTimeInMillis( 0 );

        // successful execution, update the appropriate countdown

        fTotalExecutions++;
        }
      catch ( Throwable t )
        {
        // The inner catch makes sure logging failures cannot escape execute, so rescheduling below
        // always happens.
        try
          {
          updateExecutionTimeInMillis( 0 );

          IModuleFeedbackChannel feedbackChannel =
            getModuleFeedback();

          feedbackChannel.error
            ( "IntervalHeartbeat.execute threw executing: " + this,
              t
            );
          }
        catch ( Throwable t2 )
          {
          }
        }

      // send it off to be executed another time

      scheduleForNowPlusDelay( nowInMilliseconds );
      }

    public String toString()
      {
      return getName();
      }

    /**
     True if this is a countdown behavior.
    */

    public boolean isCountdown()
      {
      return fHasCountdown;
      }

    public String toDebugString()
      {
      return
        getName()
        + " askPeriod: " + fRequestedDelayInMillis
        + " actualPeriod: " + fActualDelayInMillis
        + " nextTime: " + fNextExecutionTimeInMillis
        + " dead: " + fHasBeenRemoved
        + " active: " + fCurrentlyActive
        + " runFirst: " + fRunFirst
        + " countdown: " + fHasCountdown
        + " countdownTarget: " + fTargetExecutions
        + " total: " + fTotalExecutions;
      }

    // IRegisteredBehavior interface implementation - delegation and convenience methods

    public String IRegisteredBehavior_getName()
      {
      return getName();
      }

    public ITimestampedRunnable IRegisteredBehavior_getRunnable()
      {
      return fBehavior;
      }

    public long IRegisteredBehavior_getPeriod()
      {
      return getActualDelayInMillis();
      }

    public boolean IRegisteredBehavior_getRunFirst()
      {
      return fRunFirst;
      }

    public boolean IRegisteredBehavior_isActive()
      {
      return isActive();
      }

    public boolean IRegisteredBehavior_isCountdown()
      {
      return isCountdown();
      }

    public int IRegisteredBehavior_getCountdown()
      {
      // This is the number of successful runs still remaining. For a non-countdown behavior it is
      // 0 minus the run count, which is 0 or negative.
      return fTargetExecutions - fTotalExecutions;
      }

    public void IRegisteredBehavior_setEnableState( boolean isEnabled )
      {
      changeEnableState( this, isEnabled );
      }

    public void IRegisteredBehavior_setPeriod( long period )
      {
      // Only the delay is changed. The pending appointment stays where it is, and the new period
      // applies from the next execution.
      setActualDelayInMillis( period );
      }

    public void close()
      {
      removeBehavior( this );
      }

  } // BehaviorNode

  private static interface IAuditIntervalHeartBeatAction
    {
    public void auditHeartbeat( IntervalHeartbeat heartbeat );
    }

  /**
   Put it on the audit list. Called when the heartbeat is started.
   */

  private static void audit_track( IntervalHeartbeat heartbeat )
    {
    synchronized( sStartedHeartbeats )
      {
      // A weak reference is used so that the audit list does not keep a discarded heartbeat alive.
      sStartedHeartbeats.add( new WeakReference( heartbeat ) );
      }
    }

  /**
   Go thru the list of heartbeats. Remove empties as we go.
   */

  private static void auditStartedHeartbeats( IAuditIntervalHeartBeatAction action )
    {
    synchronized( sStartedHeartbeats )
      {
      Iterator it = sStartedHeartbeats.iterator();

      while( it.hasNext() )
        {
        WeakReference ref = (WeakReference) it.next();
        IntervalHeartbeat heartbeat = (IntervalHeartbeat) ref.get();

        if ( heartbeat == null )
          {
          // Entries whose heartbeat has been collected are pruned during each audit pass.
          it.remove();
          continue;
          }

        action.auditHeartbeat( heartbeat );
        }
      }
    }

  /**
   Check the currently executing behaviors to see how long they have been executing. Every so often we warn about the ones that have been stuck for a while.
   */

  private static void checkForStuckBehaviors( IModuleFeedbackChannel moduleFeedback, long nowInMillis )
    {
    IModuleFeedbackChannel feedback = moduleFeedback;
    final long now = nowInMillis;

    // prophylactic check to avoid perf. problems

    synchronized( sCheckBehaviorLock )
      {
      // This throttle is static, so the check runs across all heartbeats at most every two
      // minutes. For example, with the last check at 0, the next one runs at now >= 120000.
      if ( sLastCheckBehaviorTime + kCheckBehaviorInterval > now )
        {
        return;
        }

      sLastCheckBehaviorTime = now;
      }

    feedback.debug( "Checking IntervalHeartbeats." );

    auditStartedHeartbeats
      (
      new IAuditIntervalHeartBeatAction()
        {
        public void auditHeartbeat( IntervalHeartbeat heartbeat )
          {
          Object[] allNodes = heartbeat.fBehaviorList.toArray();

          for ( int x=0;  x < allNodes.length; x++ )
            {
            BehaviorNode current = (BehaviorNode) allNodes[ x ];

            long execTime = current.computeExecutionTimeInMillis( now );

            // Only nodes that are currently executing have a nonzero time, so only behaviors
            // running longer than one minute are warned about.
            if ( execTime > kMaxBehaviorExecTime )
              {
              feedback.warn( "Heartbeat: " + heartbeat.getName() + ", Behavior: " + current.getName() + " has been running for excessively long time (" + execTime + " ms)." );
              }
            }
          }
        }
      );
    }

  /**
   Get the collection of beaters and dump their behaviors. Shouldn't happen too often, since there shouldn't be too many heartbeats
   */

  public static void debugLogAll( IModuleFeedbackChannel moduleFeedback )
    {
    if ( ! moduleFeedback.isDebugEnabled( sModule ) )
      {
      moduleFeedback.debug( "IntervalHeartbeat debugLog facility not available. Turn debug on to use." );
      return;
      }

    final IModuleFeedbackChannel feedback = moduleFeedback;
    
    moduleFeedback.debug( "Logging all IntervalHeartbeats" );

    auditStartedHeartbeats
      (
      new IAuditIntervalHeartBeatAction()
        {
        public void auditHeartbeat( IntervalHeartbeat heartbeat )
          {
          feedback.debug( "--------------" );
          heartbeat.debugLog( feedback );
          }
        }
      );

    return;
    }

  /**
   Dump all the current behaviors that we find on the queue.
   */

  public void debugLog( IModuleFeedbackChannel feedback )
    {
    Object[] allNodes = fBehaviorQueue.toArray();

    feedback.debug( "IntervalHeartbeat: \"" + getName() + "\" has node count of: " + allNodes.length );

    for ( int x=0; x < allNodes.length; x++ )
      {
      BehaviorNode current = (BehaviorNode) allNodes[ x ];

      feedback.debug( "\t" + current.toString() );
      }
    }

}
