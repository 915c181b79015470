/*
 * Contract for all accumulators: metric and gatherer access, constant and shut-off status, forcing
 * a metric to exist per blame stack, new-data checks over time slices, and removal marking.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;

public interface IDataAccumulator {
   AgentMetric IDataAccumulator_getMetric();
   IGatherer IDataAccumulator_getGatherer();
   boolean IDataAccumulator_isConstant();
   boolean IDataAccumulator_isShutOff();
   void IDataAccumulator_setShutOff(boolean isShutOff);
   void forceMetricToExist(BlameStackSnapshot blameStack);
   boolean IDataAccumulator_hasNewData(int maxTimeSlices);
   boolean isRemoved();
   void setRemoval();
}
