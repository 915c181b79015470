/*
 * Samples heap usage from the Java Runtime on each execution and stores the results in two
 * fluctuating long counters, one for heap size and one for bytes in use. Both counters are taken
 * from the factory at construction and returned by the metrics array, total first. Resetting does
 * nothing.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;

 public final class GCHeapUsagePoller
   implements IMetricRecordingAwareDataPoller {

   private final ILongFluctuatingCounterDataAccumulator fGCHeapTotalBytes;
   private final ILongFluctuatingCounterDataAccumulator fGCHeapInUseBytes;

   private final Runtime fRuntime;
   
   public GCHeapUsagePoller(final DataAccumulatorFactory factory) {
      fGCHeapTotalBytes = factory.safeGetLongFluctuatingCounterDataAccumulator(
         "GC Heap:Bytes Total");
      fGCHeapInUseBytes = factory.safeGetLongFluctuatingCounterDataAccumulator(
         "GC Heap:Bytes In Use");
      
      fRuntime = Runtime.getRuntime();
   }
   
   
   public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
      return new AgentMetric[] {
         fGCHeapTotalBytes.IDataAccumulator_getMetric(),
         fGCHeapInUseBytes.IDataAccumulator_getMetric(),
      };
   }
   
   public void IMetricRecordingAwareDataPoller_resetPoller() {
   }


   public void ITimestampedRunnable_execute(final long nowInMillis) {
      final long longTotalMem = fRuntime.totalMemory();
      final long longFreeMem =  fRuntime.freeMemory();
      // Used bytes are derived as total minus free: with totalMemory 256 MB and freeMemory 100 MB,
      // 156 MB is reported. The two Runtime calls are separate reads, not one snapshot.
      final long longUsedMem = longTotalMem - longFreeMem;
 
      if (fGCHeapInUseBytes != null) {
         fGCHeapInUseBytes.ILongCounterDataAccumulator_setValue(longUsedMem);
         
      }
      
      if (fGCHeapTotalBytes != null) {
         fGCHeapTotalBytes.ILongCounterDataAccumulator_setValue(
         longTotalMem);
      }
   }

}
