package com.dorratra.introscope.agent.trace.biz.trx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.FrontendTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implements common functionality of BizTrxAbstractTracer
 */
public abstract class BizTrxAbstractTracer extends FrontendTracer implements IBizTrxTracer
{
   public BizTrxAbstractTracer (IAgent pAgent, AttributeListing pParameters, ProbeIdentification pProbe, Object pSampleTracedObject)
   {
      super (pAgent,pParameters,pProbe,pSampleTracedObject);
   }


   protected String getComponentName (InvocationData pData)
   {
      String lName = formatParameterizedName (pData);
      return lName;
   }

   /**
    * <p>This is a convenience method for those times when you want to add
    * a single relevant component name onto the stack and then leave the
    * component on the stack for later component traces.</p>
    */
   protected void addComponentToBlameStack (String pComponentName, InvocationData pData)
   {
      ComponentTracer lTracer = getComponentTracer ();
      IBlameStack lStack = pData.getStack (lTracer, true);
      lTracer.addComponent (lStack, pComponentName);
      lTracer.setComponentMetricPropagateFlag (lStack, pComponentName, 3);
   }




   protected void doStartBlamePointTraceSimpleLite (int pTracerIndex, InvocationData pData, String pComponentName)
   {
      ComponentTracer lTracer = getComponentTracer ();
      IBlameStack lStack = pData.getStack (lTracer, true);
      pData.storeWallClockStartTime ();
   	lTracer.addComponent (lStack, pComponentName);
   }



   protected void doStartBlamePointTraceLite (int pTracerIndex, InvocationData pData, String pComponentName)
   {
      ComponentTracer lTracer = getComponentTracer ();
      IBlameStack lStack = pData.getStack (lTracer, true);
      pData.storeWallClockStartTime ();
   	lTracer.addComponent (lStack, pComponentName);
   }


   protected void doFinishBlamePointTraceLite (int pTracerIndex, InvocationData pData, String pComponentName)
   {
   	ComponentTracer lTracer = getComponentTracer ();
      IBlameStack lStack = pData.getStack (lTracer, false);
   	// The snapshot is taken while the component is still on the stack, so the recorded metrics are
   	// attributed to it; removing it first would lose that attribution.
   	BlameStackSnapshot lBlameStackSnapshot = lTracer.getSnapshot (lStack, pComponentName);

   	BlamePointTracer.DataAccumulatorGroup lAccumulatorGroup = getAccumulatorGroupLite (pComponentName);
      lAccumulatorGroup.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (pData.getWallClockElapsedTimeAsInt (), lBlameStackSnapshot);
      lAccumulatorGroup.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident (lBlameStackSnapshot);

      // The errors accumulator exists only when the group was created with standard blame metrics
      // forced, so the null check covers groups built otherwise.
      if (shouldForceStandardBlameMetrics () && lAccumulatorGroup.errorsAccumulator != null)
      {
         // Make sure this metric exists in case there are no errors this interval
         lAccumulatorGroup.errorsAccumulator.forceMetricToExist (lBlameStackSnapshot);
      }
      // Root parameters are added before the component is removed, while the stack obtained for
      // this invocation is still in use.
      addBusinessDefinitionParameters (pData);
      lTracer.removeComponent (lStack, pComponentName);
   }

   protected void doFinishBlamePointTraceSimpleLite (int pTracerIndex, InvocationData pData, String pExtendedComponentName, String pOriginalComponentName)
   {
      ComponentTracer lTracer = getComponentTracer ();
      IBlameStack lStack = pData.getStack (lTracer, false);
      // The snapshot and accumulators use the extended name, but the stack removal below uses the
      // original name, so callers must have pushed the original name at start.
      BlameStackSnapshot lBlameStackSnapshot = lTracer.getSnapshot (lStack, pExtendedComponentName);

      BlamePointTracer.DataAccumulatorGroup lAccumulatorGroup = getAccumulatorGroupLite (pExtendedComponentName);
      lAccumulatorGroup.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (pData.getWallClockElapsedTimeAsInt (), lBlameStackSnapshot);
      lAccumulatorGroup.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident (lBlameStackSnapshot);

      if (shouldForceStandardBlameMetrics () && lAccumulatorGroup.errorsAccumulator != null)
      {
         // Make sure this metric exists in case there are no errors this interval
         lAccumulatorGroup.errorsAccumulator.forceMetricToExist (lBlameStackSnapshot);
      }
      addBusinessDefinitionParameters (pData);
      // Removes the original name, not the extended one, because that is the name the start step
      // put on the stack.
      lTracer.removeComponent (lStack, pOriginalComponentName);
   }

   /**
    * Used when the invocation did not match: no metrics are recorded, but the component pushed at
    * start must still be popped or the stack would stay unbalanced.
    */
   protected void doFinishBlamePointTraceNoMatch (int pTracerIndex, InvocationData pData, String pComponentName)
   {
   	// make sure that we remove the blame point even if we aren't recording anything to clear up the stack
      ComponentTracer lTracer = getComponentTracer ();
      IBlameStack lStack = pData.getStack (lTracer, false);
   	lTracer.removeComponent (lStack, pComponentName);
   }


   protected void doFinishBlamePointTrace (int pTracerIndex, InvocationData pData, String pComponentName)
   {
      // Root parameters are added before the superclass finishes the trace, so they are present
      // when it records.
      addBusinessDefinitionParameters (pData);
      super.doFinishBlamePointTrace (pTracerIndex, pData, pComponentName);
   }

   private DataAccumulatorGroup getAccumulatorGroupLite (String pComponentName)
   {
      Map lMap = null;
      DataAccumulatorGroup lAccumulatorGroup = null;
      // The cached map is valid only while its removal key is the same object the factory
      // currently reports; any change means metrics were removed and every cached group is stale.
      if (metricGroupContainerCache.getRemovalKey () == DataAccumulatorFactory.getRemovalMetricKey ())
      {
         // Still valid
         lMap = (Map) metricGroupContainerCache.getThreadLocalMap ();
         lAccumulatorGroup = (DataAccumulatorGroup) lMap.get (pComponentName);

         // A cached group with a concurrent invocation accumulator is not a lite group
         if (lAccumulatorGroup != null && lAccumulatorGroup.concurrentInvocationAccumulator != null)
         {
            lAccumulatorGroup = null;
         }

      }
      else
      {
         // Update thread local cache
         metricGroupContainerCache.initialize (DataAccumulatorFactory.getRemovalMetricKey ());
         lMap = (Map) metricGroupContainerCache.getThreadLocalMap ();
      }

      if (lAccumulatorGroup == null)
      {
         lAccumulatorGroup = createAccumulatorGroupLite (pComponentName);
         // Each thread keeps its own map, so two threads may each create a group for the same
         // component name.
         lMap.put (pComponentName, lAccumulatorGroup);
      }

      return (lAccumulatorGroup);
   }

   /**
    * Remove the entry for the given component from the cached map of accumulator groups.
    * @param pComponentName
    */
   protected void resetAccumulatorGroup(String pComponentName)
   {
      Map lMap = null;

      // If the key has changed there is nothing valid to remove, since the next lookup
      // reinitializes the whole map anyway.
      if (metricGroupContainerCache.getRemovalKey () == DataAccumulatorFactory.getRemovalMetricKey ())
      {
         // Still valid
         lMap = (Map) metricGroupContainerCache.getThreadLocalMap ();

         // remove previous mapping (if any)
         lMap.remove(pComponentName);
      }
   }

   /**
    * Builds the timer and per-interval accumulators, plus an errors accumulator only when standard
    * blame metrics are forced, and registers their metric names as one group under the component
    * name: two names normally, three with errors.
    */
   private DataAccumulatorGroup createAccumulatorGroupLite (String pComponentName)
   {
      ArrayList lFormattedMetricNames = new ArrayList (3);
      DataAccumulatorGroup lAccumulatorGroup = new DataAccumulatorGroup ();

      lAccumulatorGroup.timerAccumulator = createTimerDataAccumulator (getTimerMetricName (pComponentName));
      lFormattedMetricNames.add (lAccumulatorGroup.timerAccumulator.IDataAccumulator_getMetric ());

      lAccumulatorGroup.perIntervalAccumulator = createPerIntervalDataAccumulator (getPerIntervalMetricName (pComponentName));
      lFormattedMetricNames.add (lAccumulatorGroup.perIntervalAccumulator.IDataAccumulator_getMetric ());

      if (shouldForceStandardBlameMetrics ())
      {
         lAccumulatorGroup.errorsAccumulator = createErrorsDataAccumulator (getErrorsMetricName (pComponentName));
         lFormattedMetricNames.add (lAccumulatorGroup.errorsAccumulator.IDataAccumulator_getMetric ());
      }

      getAgent ().IAgent_getMetricRecordingAdministrator ().addMetricGroup (pComponentName, lFormattedMetricNames);

      return (lAccumulatorGroup);
   }


   /**
    * Adds the business definition and business transaction names as root parameters
    * of the blame stack.
    *
    * <ul>
    * <li>Business Definition</li>
    * <li>CEM Business Transaction</li>
    * </ul>
    *
    * @param pData
    */
   public void addBusinessDefinitionParameters (InvocationData pData)
   {
      // The invocation must already carry the business transaction under this key; the assertion
      // fails otherwise.
      IBizTrx lBizTrx = (IBizTrx) pData.get ("BusinessTrxData");

      Assertion.wilyAssert (lBizTrx != null);

      ComponentTracer lTracer = getComponentTracer ();
      IBlameStack lStack = pData.getStack (lTracer, false);

      lTracer.addRootParameter (lStack, "Business Definition", lBizTrx.getBizFullName ());
      lTracer.addRootParameter (lStack, "CEM Business Transaction", lBizTrx.getBizTrxName ());
   }

   protected void checkForErrors (String pExtendedComponentName, InvocationData pData)
   {
      if (pData.hasInvocationThrownException ())
      {
         if (Log.out.isDebugEnabled ())
         {
            ProbeIdentification lProbe = pData.getProbeInformation ().getProbeIdentification ();
            Log.out.debug (new StringBuffer ().append ("Business Transaction Error Reporter: ").append (lProbe.getRuntimeFullClassName ()).append (".").append (lProbe.getProbeMethodName ()).append (" threw an exception").toString ());
         }
         Throwable lThrownException = pData.getInvocationThrownException ();
         // With no extended name the exception is only logged at debug level and never counted.
         if (pExtendedComponentName != null)
         {
            String lThrownExceptionDescription = new StringBuffer ().append (pExtendedComponentName).append (": ").append (lThrownException.getClass ().getName ()).append (": ").append (lThrownException.getMessage ()).toString ();
            // check to see if this exception should be flagged as an error
            if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication (lThrownExceptionDescription))
            {
               // Business Trx errors need a special suffix to make the metric unique from other generic Error metrics
               try
               {
                  // For example, a component "Orders|Checkout" yields the metric
                  // "Orders|Checkout:Errors Per Interval".
                  String lErrorsPerIntervalName = new StringBuffer (pExtendedComponentName).append (":Errors Per Interval").toString ();
                  getDataAccumulatorFactory ().getLongIntervalCounterDataAccumulator (lErrorsPerIntervalName).ILongIntervalCounterDataAccumulator_addSingleIncident ();
               }
               catch (ESEException lExcp)
               {
                  // An ESEException here means the name already exists as a metric of another
                  // type.
                  Assertion.wilyFail ("Metric type conflict");
               }
            }
         }
      }
   }

   /**
    * Create a timer data accumulator for the given (formatted) metric name
    * @param pFormattedMetricName
    */
   protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator (String pFormattedMetricName)
   {
      return getDataAccumulatorFactory ().safeGetBizTrxIntegerAverageDataAccumulator (pFormattedMetricName);
   }

   /**
    * Create a per interval counter data accumulator for the given (formatted) metric name
    * @param pFormattedMetricName
    */
   protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator (String pFormattedMetricName)
   {
      return getDataAccumulatorFactory ().safeGetBizTrxLongIntervalCounterDataAccumulator (pFormattedMetricName);
   }

   /**
    * Create a concurrent invocation data accumulator for the given (formatted) metric name
    * @param pFormattedMetricName
    */
   protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator (String pFormattedMetricName)
   {
      return getDataAccumulatorFactory ().safeGetBizTrxIntegerFluctuatingCounterDataAccumulator (pFormattedMetricName);
   }

   /**
    * Create an errors data accumulator for the given (formatted) metric name
    * @param pFormattedMetricName
    */
   protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator (String pFormattedMetricName)
   {
      return getDataAccumulatorFactory ().safeGetBizTrxLongIntervalCounterDataAccumulator (pFormattedMetricName);
   }

   /**
    * Create a stalls data accumulator for the given (formatted) metric name
    * @param pFormattedMetricName
    */
   protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator (String pFormattedMetricName)
   {
      // Stalls use an aggregating fluctuating counter, unlike the plain fluctuating counter used
      // for concurrent invocations.
      return getDataAccumulatorFactory ().safeGetBizTrxIntegerAggregatingFluctuatingCounterDataAccumulator (pFormattedMetricName);
   }
}
