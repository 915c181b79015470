/*
 * Receives accumulators to start or stop tracking, one per call.
 */
package com.dorratra.introscope.agent.stat;

public interface IDataAccumulatorTracker {
   void IDataAccumulatorTracker_trackAccumulator(IDataAccumulator accumulator);
   void IDataAccumulatorTracker_untrackAccumulator(IDataAccumulator accumulator);
}
