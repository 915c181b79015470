/*
 * Core shared by all accumulators here: it pairs one AgentMetric with one IGatherer, both fixed at
 * construction, and forwards the interface queries to them. It also keeps two volatile flags,
 * shut-off and removed. Equality and hash depend only on the metric, so two accumulators for the
 * same metric count as duplicates in hash-based collections.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;

abstract class ADataAccumulator implements IDataAccumulator {

   private final AgentMetric fAttribute;
   private final IGatherer fGatherer;
   /**
    * Volatile, so a flag written by one thread is seen by readers on other threads without
    * locking.
    */
   private volatile boolean fIsShutOff;
   /**
    * Starts false by Java default; setRemoval only sets it to true, and nothing in this class
    * clears it.
    */
   private volatile boolean fIsRemoved;

   public ADataAccumulator(final AgentMetric attribute, final IGatherer gatherer) {
      fAttribute = attribute;
      fGatherer = gatherer;
      fIsShutOff = false;
   }

   protected final AgentMetric getAgentMetric() {
      return fAttribute;
   }

   protected final IGatherer getGatherer() {
      return fGatherer;
   }

   public final AgentMetric IDataAccumulator_getMetric() {
      return getAgentMetric();
   }

   public final IGatherer IDataAccumulator_getGatherer() {
      return getGatherer();
   }

   public boolean IDataAccumulator_isConstant() {
      return false;
   }

   public boolean IDataAccumulator_isShutOff() {
      return fIsShutOff;
   }

   public void IDataAccumulator_setShutOff(final boolean isShutOff) {
      fIsShutOff = isShutOff;
   }

   public final int hashCode() {
      return fAttribute.hashCode();
   }

   public final boolean equals(final Object obj) {
      if (obj instanceof ADataAccumulator) {
         final ADataAccumulator acc = (ADataAccumulator) obj;
         return fAttribute.equals(acc.fAttribute);
      } else {
         return false;
      }
   }

   public void forceMetricToExist(final BlameStackSnapshot blameStack) {
      getGatherer().forceToExist(blameStack);
   }

   public boolean IDataAccumulator_hasNewData(final int timeslices) {
      return IDataAccumulator_getGatherer().IGatherer_hasNewData(timeslices);
   }

   public boolean isRemoved() {
      return fIsRemoved;
   }

   public void setRemoval() {
      fIsRemoved = true;
   }

}
