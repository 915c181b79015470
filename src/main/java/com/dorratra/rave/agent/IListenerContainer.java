/*
 * Supplies a data-source listener for a given name, display name, type, deletion flag and batch
 * size.
 */
package com.dorratra.rave.agent;

import com.dorratra.rave.agent.ds.IDataSourceListener;

public interface IListenerContainer {

  /**
   * Get a listener for an agent-datasource.
   */
  public IDataSourceListener getListener(String dataSourceName, String dataSourceDisplayName, String dataSourceType, boolean deletionSupport, int batchSize);

}
