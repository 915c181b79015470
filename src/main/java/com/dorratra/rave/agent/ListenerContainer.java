/*
 * Hands out one DataSourceListener per data source and caches each in a map keyed by name and
 * type, so repeated requests reuse the first instance. Listeners are built by the overridable
 * createListener from the agent, feedback channel, core agent and heartbeat given at construction.
 */
package com.dorratra.rave.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.rave.agent.ds.DataSourceListener;
import com.dorratra.rave.agent.ds.IDataSourceListener;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.HashMap;
import java.util.Map;

class ListenerContainer implements IListenerContainer {

  protected final Map             listeners;
  protected RaveAgent       raveAgent;
  protected IAgent                coreAgent;
  protected IModuleFeedbackChannel     feedback;
  protected IntervalHeartbeat     heartbeat;

  ListenerContainer(RaveAgent agent, IAgent coreAgent, IModuleFeedbackChannel feedback, IntervalHeartbeat heartbeat) {
    this.raveAgent = agent;
    this.feedback = feedback;
    this.coreAgent = coreAgent;
    this.heartbeat = heartbeat;
    listeners = new HashMap();
  }

  /**
   * Synchronized so that two concurrent callers cannot both miss the cache and create two
   * listeners for one key.
   */
  public synchronized IDataSourceListener getListener(
      String dataSourceName,
      String dataSourceDisplayName,
      String dataSourceType,
      boolean deletionSupport,
      int batchSize) throws StopCollectionException {
    // keep the listeners in a map since we don't want to add several listeners
    // to the same data source - the dataSourceFullName is the key
    String dataSourceFullName = dataSourceName + "_:_" + dataSourceType;
    // For example, name "db" and type "jdbc" give the key "db_:_jdbc". A later call with the same
    // pair but a different display name, deletion flag or batch size still gets the cached
    // listener.
    DataSourceListener listener = (DataSourceListener) listeners.get(dataSourceFullName);
    if (listener == null) {
      listener = createListener(dataSourceName, dataSourceDisplayName, dataSourceType, deletionSupport, batchSize);
      listeners.put(dataSourceFullName, listener);
    }
    return listener;
  }

  /**
   * Called only on a cache miss; subclasses may override it to build a different
   * DataSourceListener.
   */
  protected DataSourceListener createListener(
      String dataSourceName,
      String dataSourceDisplayName,
      String dataSourceType,
      boolean deletionSupport,
      int batchSize) throws StopCollectionException {
    return new DataSourceListener(raveAgent, feedback, dataSourceName, dataSourceDisplayName, dataSourceType, deletionSupport, batchSize,
        coreAgent,
        heartbeat);
  }

}
