/*
 * Publishes the agent's launch time as a timestamp constant and updates a wall-clock counter on
 * every execution. The launch time is read from MasterClock when the poller is built. The
 * wall-clock value is the timestamp the caller passes to execute. Resetting does nothing.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongMonotonicallyIncreasingCounterDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.clock.MasterClock;

 public final class TimePoller
   implements IMetricRecordingAwareDataPoller {

   /**
    * Field initializers run before the constructor body, so this is the moment of construction and
    * is ready for the constant registered below.
    */
   private final long fLaunchTime = MasterClock.currentTimeMillis();
   private final ILongMonotonicallyIncreasingCounterDataAccumulator fWallClockTime;
   
 
   
   public TimePoller(final DataAccumulatorFactory factory) {

      factory.safeGetTimestampConstantDataAccumulator(
            "Launch Time", fLaunchTime);
      
      
      
      fWallClockTime = factory.safeGetTimestampDataAccumulator(
         "Host:Wall Clock Time");
   }
   
   
   public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
      return new AgentMetric[] {
         fWallClockTime.IDataAccumulator_getMetric(),
      };
   }
   
   public void IMetricRecordingAwareDataPoller_resetPoller() {
   }


   public void ITimestampedRunnable_execute(final long nowInMillis) {
      // Stores the caller's timestamp instead of reading MasterClock again.
      fWallClockTime.ILongCounterDataAccumulator_setValue(nowInMillis);
   }

}
