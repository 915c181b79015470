package com.dorratra.rave.agent.ds;

/**
 * The marker interface used for registering a data source with the agent 
 * <p>
 * @see IDataSourceInstance
 */
public interface IDataSource {

}
