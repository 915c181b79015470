/*
 * Forwards metric values to the agent through data accumulators cached in a static table, one per
 * metric name, so repeated reports reuse the same accumulator. The accumulator factory is fetched
 * from the agent on the first report; while the agent is unavailable, reports are dropped and the
 * lookup is retried on the next call. Each report method creates and casts to its own accumulator
 * kind, so a name must always be reported through the same method. resetAll reinitializes every
 * cached accumulator, and removeMetrics drops those whose names match.
 */
package com.dorratra.webservermonitor;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class IntroscopeMetricReporter
{
  /**
   * Keyed by metric name; values are of mixed accumulator types depending on which report method
   * first created them.
   */
  private static Hashtable  fDataAccumulators = new Hashtable();
  private static DataAccumulatorFactory g_dataAccumulatorFactory = null;

  /**
   * Reinitializes the gatherer of every cached accumulator but keeps the entries, so later reports
   * reuse them.
   */
  public final static void resetAll()
  {

      Iterator           ite;
      ite = fDataAccumulators.values().iterator();

      while (ite.hasNext())
      {
          IDataAccumulator DataAcc = (IDataAccumulator)ite.next();
          DataAcc.IDataAccumulator_getGatherer().IGatherer_reinitialize();
      }
    }

  private static void initDataAccumulatorFactory () {
     // Created lazily on first report; if the agent is unavailable it stays null and the report
     // call that follows records nothing.
     if(null == g_dataAccumulatorFactory) {
         try {
             IAgent agent = AgentShim.getAgent();
             g_dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
         }
         catch ( AgentNotAvailableException anae ) {
             AgentShim.getAgentShim().IAgentShim_getModuleFeedback().error("Agent Not Available");
         }
     }
  }

  public final static void reportIntCounter(String metric, int value) {
     initDataAccumulatorFactory();
     if (g_dataAccumulatorFactory == null) {
        return;
     }
     // The cast throws ClassCastException if this name was first reported through a different
     // method.
     IIntegerFluctuatingCounterDataAccumulator  DataAcc = (IIntegerFluctuatingCounterDataAccumulator)fDataAccumulators.get(metric);
     if(DataAcc == null){
        DataAcc = g_dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(metric);
        fDataAccumulators.put(metric,DataAcc);
     }else if(DataAcc.isRemoved()){
        IntroscopeLogger.getLogger().debug("Metric "+metric+" has been removed from investigator due to agent side metric aging");
        DataAcc = g_dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(metric);
     }
     // Sets the counter to the given value rather than adding to it.
     DataAcc.IIntegerCounterDataAccumulator_setValue(value);
  }

  public final static void reportStringEvent(String metric, String value) {
     initDataAccumulatorFactory();
     if (g_dataAccumulatorFactory == null) {
        return;
     }
     IStringEveryEventDataAccumulator DataAcc = (IStringEveryEventDataAccumulator)fDataAccumulators.get(metric);
     if(DataAcc == null){
        DataAcc = g_dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator(metric);
        fDataAccumulators.put(metric,DataAcc);
     }else if(DataAcc.isRemoved()){
        IntroscopeLogger.getLogger().debug("Metric "+metric+" has been removed from investigator due to agent side metric aging");
        DataAcc = g_dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator(metric);
     }
     // Each string is recorded as a separate event.
     DataAcc.IStringEveryEventDataAccumulator_addString(value);
  }

  public static void reportIntAverage(String metric, int value){
     initDataAccumulatorFactory();
     if (g_dataAccumulatorFactory == null) {
        return;
     }
     IIntegerAverageDataAccumulator  DataAcc = (IIntegerAverageDataAccumulator)fDataAccumulators.get(metric);
     if(DataAcc == null){
        DataAcc = g_dataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(metric);
        fDataAccumulators.put(metric,DataAcc);
     }else if(DataAcc.isRemoved()){
        IntroscopeLogger.getLogger().debug("Metric "+metric+" has been removed from investigator due to agent side metric aging");
        DataAcc = g_dataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(metric);
     }
     // Each call adds one data point, which the accumulator averages.
     DataAcc.IIntegerAggregatingDataAccumulator_recordDataPoint(value);
  }

  /**
   * Removes every cached metric whose name contains the given text, except names containing
   * "Availability". A removal that throws is logged and not counted in the returned total.
   * Hashtable's key Enumeration is not fail-fast, so removing entries inside this loop does not
   * raise ConcurrentModificationException.
   */
  public static int removeMetrics(String name) {
    int noOfMetrics = 0;
    Enumeration keys = fDataAccumulators.keys();
    while (keys.hasMoreElements()) {
      String removableMetric = (String) keys.nextElement();
      if (removableMetric.indexOf(name) > -1 && removableMetric.indexOf("Availability") <= -1) {
        try {
          g_dataAccumulatorFactory.removeMetric(removableMetric);
          fDataAccumulators.remove(removableMetric);
          noOfMetrics++;
        } catch (Exception e) {
          IntroscopeLogger.getLogger().error("Error while removing metric from Investigator "+e.getMessage());
        }
      }
    }
    return noOfMetrics;
  }
}
