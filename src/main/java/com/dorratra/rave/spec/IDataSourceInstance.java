package com.dorratra.rave.spec;

import com.dorratra.util.persistence.perst.IAutoPersist;

import java.io.Serializable;

/**
 * Memory and non-transient DataSource representation. Names the data source at thetop of the tree (e.g. logs, recent metrics, files,
 * properties).
 */

public interface IDataSourceInstance extends Serializable, IAutoPersist {

    /**
     * Names this object (not null).
     * @return Names this object (not null).
     */
    public String getName();

    /**
     * Returns the user friendly name of this object (not null)
     * @return the user friendly name of this object (not null)
     */
    public String getDisplayName();

    /**
     * Returns the type string of this object (not null).
     * @return the type string of this object (not null).
     */
    public String getType();

    /**
     * Returns the name of the agent managing this object (not null).
     * @return the name of the agent managing this object (not null).
     */
    public String getAgentName();

    /**
     * Returns true if producing content deletion notifications is supported see DeletedContent
     * @return true  if producing content summary deletion notifications is supported see DeletedContentSummary
     */
    public boolean deletionSupport();
    
    /**
     * @return the unique key for this datasource instance
     */
    public Serializable getKey();
}
