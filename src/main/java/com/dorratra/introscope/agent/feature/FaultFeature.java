/*
 * Records SOAP-style faults against the agent's transaction tracing. It can snapshot the current
 * thread's virtual stack and queue it on the agent, tag a traced invocation with the fault text,
 * and count the fault in per-interval repositories. Counting starts at the faulting invocation's
 * own start cursors, then climbs its parent chain, where only ancestors whose fault subscriber
 * opts into downstream faults are counted. The factory overloads build faulted blame elements,
 * each with a freshly created fault count repository that is also registered in the caller's
 * metric map. Metric names are a component name with a fixed attribute suffix appended.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Map;

public class FaultFeature
{
  
  /**
   * Attribute part of the fault metric name, combined with a component name in
   * getFaultsMetricName.
   */
  private static String kFaultsAttr = "SOAP Faults Per Interval";
  /**
   * Built once here so each name lookup is a single concatenation.
   */
  private static String faultsAttrSuffix = ":" + kFaultsAttr;
  
  /**
   * Builds the snapshot from the calling thread's stack, so it has to run on the thread that saw
   * the fault; the null argument is handed through unchanged to the helper.
   */
  public static TransactionComponentData fetchFaultSnapshot(InvocationData data, String faultMessage)
  {
    Thread t = Thread.currentThread();
    return VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, null, faultMessage);
  }
  
  public static void constructAndSendFaultSnapshotToServer(InvocationData data, String faultMsg, IAgent agent)
  {
    // A null snapshot is never queued, and the failure shows only when debug output is enabled.
    TransactionComponentData tcdata = fetchFaultSnapshot(data, faultMsg);
    if (tcdata != null)
    {
      agent.IAgent_queueEvent(tcdata);
    }
    else if (agent.IAgent_getModuleFeedback().isDebugEnabled())
    {
      agent.IAgent_getModuleFeedback().debug("FaultFeature: constructAndSendFaultSnapshotToServer failed since the fault snapshot was null");
    }   
  }
  
  public static void decorateTransactionsWithFault(InvocationData data, String faultMsg)
  {
    // Only invocations whose transaction instances are traced get the message; for any other
    // invocation the call does nothing.
    if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data))
    {
      // Stored on the invocation first because the callback below reads the message back from the
      // data it receives rather than capturing faultMsg.
      data.put("Extra Error Message", faultMsg);
      // copy the fault message into the transaction parameters when they are composed
      data.setParameterCallback(new IInvocationDataParameterCallback()
      {
        public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
        {
          parameters.put("Extra Error Message", data.get("Extra Error Message"));
        }
      });
    }

  }
  
  /**
   * Counts one fault for the invocation itself and then for ancestors. The self pass must stay,
   * since ancestors are only counted when they opt into downstream faults.
   */
  public static void incrementFaultMetric(
      InvocationData data)
  {
    incrementSelfRepository(data);
    incrementUpstreamRepositories(data);
  }
  
  public static void incrementFaultMetric(FaultedBlameTransactionElement faultElement, IStackElement stackData)
  {
    IFaultSubscriber faultSub = faultElement.getFaultSubscriber();
    if (faultSub != null)
    {
      IRepository sds = faultSub.getLocalFaultRepository();
      if (sds != null)
      {
        // Passes this stack element's hash code and finish time, the same way the invocation-based
        // path passes the invocation's own values.
        int hashcode = stackData.hashCode();
        sds.update(BlamePointTracer.getIncreaser(),0,stackData.getWallClockFinishTime(),hashcode);
      }
    }
  }
  
  private static void incrementSelfRepository(
      InvocationData data)
  {
    // Each non-null start cursor that has a fault subscriber and a repository gets one increment,
    // so an invocation with two such cursors adds to two repositories.
    for (int i=0;i < data.getStartCursorsCount(); i++)
    {
      ITransactionElement te = data.getStartCursorAt(i);
      if (te != null)
      {
        IFaultSubscriber faultSub = te.getFaultSubscriber();
        if (faultSub != null)
        {
          IRepository sds = faultSub.getLocalFaultRepository();
          if (sds != null)
          {
            int hashcode = data.hashCode();
            sds.update(BlamePointTracer.getIncreaser(),0,data.getWallClockFinishTime(),hashcode);
          }
        }
      }
    }
  }
  
  private static void incrementUpstreamRepositories(
   
      InvocationData data)
  {
    IStackElement cursorData = data.getParent();
    
    int stackRecursionCounter = 0;
    while(cursorData != null)
    {
      // skip over wrapped data
      if ( cursorData instanceof WrappedInvocationData)
      {
        cursorData = cursorData.getParent();
        continue;
      }
     
      for (int i=0;i < cursorData.getStartCursorsCount(); i++)
      {
        ITransactionElement te = cursorData.getStartCursorAt(i);
        if (te != null)
        {
          IFaultSubscriber faultSub = te.getFaultSubscriber();
          // Unlike the self pass, an ancestor's repository is touched only when its subscriber
          // asks for faults from below.
          if (faultSub != null && faultSub.subscribeToDownstreamFaults())
          {
            IRepository sds = faultSub.getLocalFaultRepository();
            if (sds != null)
            {
              // The hash code and finish time come from the faulting invocation, not from the
              // ancestor being updated.
              int hashcode = data.hashCode();
              sds.update(BlamePointTracer.getIncreaser(),0,data.getWallClockFinishTime(),hashcode);
            }
          }
        }
      }
      // The counter is compared before it is incremented, so the exception comes only after the
      // frame at depth kMaxRecursive + 2 has already been updated; the increments already made to
      // lower ancestors stay in place.
      if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
      {
        throw new TransactionTransitionException("Exceeded depth of stack, most likely because the stack is corrupted.");
      }
      cursorData = cursorData.getParent();
    }
  }
  /**
   * Creates a new count repository for faults and puts it into the caller's agentMetrics map,
   * keyed to faultMetric, so that map changes as a side effect. This overload turns off all three
   * downstream subscriptions.
   */
  public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
      Object key,
      String componentName,
      int blameStatus,
      boolean isStartTrace,
      ITransactionElement parent,
      IBlameTransactionElement previous,
      IBlameTransactionElement start,
      Map agentMetrics,
      IRepository fTimerDataStructure,
      IRepository fPerIntervalDataStructure,
      IRepository fConcurrentInvocationDataStructure,
      IRepository fErrorsDataStructure,
      IRepository fStallsDataStructure,
      ProbeInformation info,
      AgentMetric faultMetric[])
  {
    IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
    agentMetrics.put(faultsDataStructure, faultMetric);
    FaultedBlameTransactionElement wte = new FaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start,
        agentMetrics, fTimerDataStructure, fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, faultsDataStructure, info, 
        false, false, false);
    return wte;
  }
  /**
   * Same steps as the base overload, but hands the caller's downstream subscription flags and
   * filterBit on to the element.
   */
  public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
      Object key,
      String componentName,
      int blameStatus,
      boolean isStartTrace,
      ITransactionElement parent,
      IBlameTransactionElement previous,
      IBlameTransactionElement start,
      Map agentMetrics,
      IRepository fTimerDataStructure,
      IRepository fPerIntervalDataStructure,
      IRepository fConcurrentInvocationDataStructure,
      IRepository fErrorsDataStructure,
      IRepository fStallsDataStructure,
      ProbeInformation info,
      AgentMetric faultMetric[],
      boolean subscribeToDownstreamErrors,
      boolean subscribeToDownstreamStalls,
      boolean subscribeToDownstreamFaults,
      long filterBit)
  {
    IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
    agentMetrics.put(faultsDataStructure, faultMetric);

    FaultedBlameTransactionElement wte = new FaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start,
        agentMetrics, fTimerDataStructure, fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, faultsDataStructure, info, 
        subscribeToDownstreamErrors, subscribeToDownstreamStalls, subscribeToDownstreamFaults, filterBit);
        
    return wte;
  }
  /**
   * Same as the overload above, without a filter bit.
   */
  public static FaultedBlameTransactionElement createFaultedBlameTransactionElement(
      Object key,
      String componentName,
      int blameStatus,
      boolean isStartTrace,
      ITransactionElement parent,
      IBlameTransactionElement previous,
      IBlameTransactionElement start,
      Map agentMetrics,
      IRepository fTimerDataStructure,
      IRepository fPerIntervalDataStructure,
      IRepository fConcurrentInvocationDataStructure,
      IRepository fErrorsDataStructure,
      IRepository fStallsDataStructure,
      ProbeInformation info,
      AgentMetric faultMetric[],
      boolean subscribeToDownstreamErrors,
      boolean subscribeToDownstreamStalls,
      boolean subscribeToDownstreamFaults)
  {
    IRepository faultsDataStructure = BlamePointTracer.getCountQueuedRepository(true);
    agentMetrics.put(faultsDataStructure, faultMetric);

    FaultedBlameTransactionElement wte = new FaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start,
        agentMetrics, fTimerDataStructure, fPerIntervalDataStructure, fConcurrentInvocationDataStructure, fErrorsDataStructure, fStallsDataStructure, faultsDataStructure, info, 
        subscribeToDownstreamErrors, subscribeToDownstreamStalls, subscribeToDownstreamFaults);
        
    return wte;
  }
  /**
   * For example, "Orders" yields "Orders:SOAP Faults Per Interval".
   */
  public static String getFaultsMetricName(String component)
  {
    return component + faultsAttrSuffix;
  }
}
