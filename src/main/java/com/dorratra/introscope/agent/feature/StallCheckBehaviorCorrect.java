/*
 * Runs as a periodic stall checker. On each timed run it walks every thread in the shared
 * stall-point table, finds the nearest stalled frame on that thread's stack and counts one stall
 * for it. The cutoff time is the run time minus the configured stall threshold, and
 * StallFeatureBase decides whether a frame is stalled. Counting first updates the stalled frame's
 * own subscribers, then climbs the parent chain to update ancestors that subscribe to downstream
 * stalls. A per-thread set makes sure each repository or accumulator goes up at most once per
 * report. Entries for dead or collected threads are removed.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

final class StallCheckBehaviorCorrect implements ITimestampedRunnable
{
  public void ITimestampedRunnable_execute(long nowInMillis)
  {
    // Cutoff handed to the stall test; with now at 10000 ms and a 3000 ms threshold it is 7000.
    long stalledStart = nowInMillis - StallFeatureBase.sStallThreshold.get();
    WilyTransactionStructure structure = WilyTransactionStructure.getInstance(); 
    for (Iterator i=structure.getStallPointsEntrySet().iterator();i.hasNext();)
    {
      Map.Entry entry = (Map.Entry)i.next();
      // Shared by the self and upstream passes for this one thread, so a repository reachable from
      // both is counted only once.
      Set reportedRepositories = new HashSet();
      Thread t = null;
      try
      {
        // Keys hold the thread weakly, so a null result means the thread has been collected.
        t = (Thread)((WeakReference)entry.getKey()).get();
        if (t != null && t.isAlive())
        {
          StallPoint stallPoint = (StallPoint)entry.getValue();
          if (stallPoint == null)
          {
            continue;
          }
          // we drop the stall check if the data is somehow null
          IStackElement currentInvocationData = stallPoint.getData();
          // Frames already reported, or whose transaction was aborted, are skipped so that a stall
          // is counted once per frame.
          if (currentInvocationData != null && !StallFeatureBase.hasAlreadyReported(currentInvocationData) && !currentInvocationData.isTransactionAborted())
          {
            // When the top frame is not stalled, the search starts from its parent, so at most one
            // frame per thread is reported in each run.
            boolean isTopComponentOnStackStalled = isComponentStalled(currentInvocationData, stalledStart, structure);
            if (isTopComponentOnStackStalled)
            {
              // Self comes first, so a repository that is also reachable upstream is taken by the
              // self pass and vetoed for the upstream pass.
              incrementSelfRepositories(reportedRepositories, currentInvocationData, nowInMillis);
              incrementUpStreamRepositoriesIfSubscribed(reportedRepositories,currentInvocationData, nowInMillis);
              StallFeatureBase.reportStall(currentInvocationData);
            }
            else
            {
              IStackElement stalledParent = findStalledParentIfAny(currentInvocationData.getParent(), nowInMillis, stalledStart, structure);
              // The found frame is checked again for an earlier report, because the upward search
              // does not look at that.
              if (stalledParent != null && ! StallFeatureBase.hasAlreadyReported(stalledParent))
              {
                incrementSelfRepositories(reportedRepositories, stalledParent, nowInMillis);
                incrementUpStreamRepositoriesIfSubscribed(reportedRepositories, stalledParent, nowInMillis);
                StallFeatureBase.reportStall(stalledParent);
              }
            }
          } 
        }
        else
        {
          // Dead or collected threads are dropped from the table; t may be null at this point.
          WilyTransactionStructure.getInstance().getStallPoints().removeWeak(t);
        }
      }
      catch (NoSuchElementException e)
      {
        // silently drop this particular stall check attempt
      }
      catch (IllegalStateException e)
      {
      }
      catch (TransactionTransitionException tte)
      {
      }
      catch (Exception e)
      {
        // Only exceptions not caught above reach this point. The three earlier types give up on
        // this thread's check without a message, and the loop moves on to the next entry.
        structure.getAgent().IAgent_getModuleFeedback().debug("Unexpected error in handling stall check for thread " + entry.getKey(),e);
      }
      finally
      {
        reportedRepositories.clear();
      }
    }
  }

  private static boolean isComponentStalled(IStackElement currentInvocationData, long stallStart, WilyTransactionStructure structure)
  {
    return StallFeatureBase.isComponentStalled(currentInvocationData, stallStart, structure);
  }
  
  private static void incrementSelfRepositories(
      Set vetoedRepositories,
      IStackElement currentInvocationData,
      long nowInMillis)
  {
    // Frames marked as not old-mode subscribers are skipped completely, including the setStalled
    // call.
    if (! (currentInvocationData instanceof INotAnOldModeStallSubscriber))
    {
      // An old-mode frame is its own subscriber, and its accumulator is chosen with isSubscriber
      // false.
      if (currentInvocationData instanceof IOldModeStallSubscriber)
      {
        IOldModeStallSubscriber oldSubscriber = (IOldModeStallSubscriber)currentInvocationData; 
        updateStallRepository(vetoedRepositories, currentInvocationData, nowInMillis, oldSubscriber,false);
      }
      else
      {
       
        for(int j=0;j<currentInvocationData.getStartCursorsCount();j++)
        {
          ITransactionElement wte = currentInvocationData.getStartCursorAt(j);
          if (wte != null)
          {

            IStallSubscriber stallSub = wte.getStallSubscriber();
            if (stallSub != null)
            {
              updateStallRepository(vetoedRepositories, currentInvocationData, nowInMillis,stallSub,false);
            }
          }
        }
      }
      // Marks the frame stalled even when no repository was updated, for example when none of its
      // start cursors has a stall subscriber.
      currentInvocationData.setStalled();
    }
  }

  /**
   * Returns the nearest stalled frame from the passed-in parent upward, or null if none is
   * stalled.
   */
  private static IStackElement findStalledParentIfAny(
      IStackElement parentInvocationData,
      long nowInMillis, long stallStart, WilyTransactionStructure structure)
  {
    int stackRecursionCounter=0;
    IStackElement pivot = parentInvocationData;
    while (pivot != null)
    {
      if (isComponentStalled(pivot, stallStart,structure))
      {
        return pivot;
      }
      pivot = pivot.getParent();
      // The counter is compared before it is incremented, so the walk throws only after
      // kMaxRecursive + 2 frames have been tested without finding a stall; execute catches that
      // exception.
      if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
      {
        throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
      }
    }
    return null;
  }
  
  private static void incrementUpStreamRepositoriesIfSubscribed(Set vetoedRepositories, IStackElement currentInvocationData, long nowInMillis)
  {
    IStackElement pivot = currentInvocationData.getParent();
    int stackRecursionCounter=0;
    while (pivot != null)
    {
      // Ancestors reported in an earlier run are skipped without being counted, but they still
      // count toward the depth limit.
      if (StallFeatureBase.hasAlreadyReported(pivot))
      {
        pivot = pivot.getParent();
        
        if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
        {
          throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
        }
        continue;
      }
      if (! (pivot instanceof INotAnOldModeStallSubscriber))
      {
        // Old-mode ancestors are always counted, passing isSubscriber true. Transaction-element
        // ancestors also need subscribeToDownstreamStalls.
        if (pivot instanceof IOldModeStallSubscriber)
        {
          IOldModeStallSubscriber oldSubscriber = (IOldModeStallSubscriber)pivot; 
          updateStallRepository(vetoedRepositories, pivot, nowInMillis, oldSubscriber,true);
        }
        else if (pivot instanceof InvocationData)
        {
          // in here just have transaction elements
          for(int j=0;j<pivot.getStartCursorsCount();j++)
          {
            ITransactionElement wte = pivot.getStartCursorAt(j);
            if (wte != null)
            {
              IStallSubscriber stallSub = wte.getStallSubscriber();
              if (stallSub != null && stallSub.subscribeToDownstreamStalls())
              {
                updateStallRepository(vetoedRepositories,pivot, nowInMillis,stallSub,true);
              }
            }
          }
        }
      }
      // Frames of any other type add nothing but are still walked through.
      pivot = pivot.getParent();
      
      if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
      {
        throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
      }
    }
  }

  private static void updateStallRepository(
      Set vetoedRepositories,
      IStackElement invocationData,
      long nowInMillis,
      IOldModeStallSubscriber stallSub, boolean isSubscriber)
  {
    // The flag picks the accumulator: a frame's own stall (isSubscriber false) asks with true, and
    // an upstream stall asks with false.
    IIntegerFluctuatingCounterDataAccumulatorWrapper sds = stallSub.getSubscriptionStallAccumulator(!isSubscriber);
    if (sds != null && !vetoedRepositories.contains(sds))
    {
      // Adds one to the accumulator's current snapshot. The vetoed set blocks a second increment
      // within the same report.
      sds.getAccumulator().IIntegerFluctuatingCounterDataAccumulator_increment(sds.getSnapshot());
      vetoedRepositories.add(sds);
      // Records the frame against this accumulator in StallFeatureBase.
      StallFeatureBase.addReportingInvocationData(invocationData, sds);
      invocationData.setStalled();
    }
    
  }

  private static void updateStallRepository(
      Set vetoedRepositories,
      IStackElement invocationData,
      long nowInMillis,
      IStallSubscriber stallSub, boolean isSubscriber)
  {
    IRepository sds = stallSub.getLocalStallRepository();
    if (sds != null)
    {
      if (!vetoedRepositories.contains(sds))
      {
        // only increment each stalled element once
        int hashcode = invocationData.hashCode();
        // Uses the stalled frame's hash code and stamps the update with the run time, not with the
        // frame's own times.
        sds.update(UpdaterFactory.getIncreasingUpdater(),0,nowInMillis,hashcode);
        vetoedRepositories.add(sds);
        StallFeatureBase.addReportingInvocationData(invocationData, sds);
        invocationData.setStalled();
      }
    }
    else
    {
      // the start subscriber doesn't collect stalls
      System.out.println("startsub " + stallSub.toString() + " does not have a local stall repository");
    }
   
  }
}
