package com.dorratra.rave.spec;

import com.dorratra.util.persistence.perst.IAutoPersist;

import java.io.Serializable;

/**
 * Represents the contents of a file, line in a file, property etc. Contains either a portion
 * of a content object or a full content object
 *
 * This is the serializable/non-transient object.
 */

public interface IContentSummary extends IAutoPersist, Serializable {

    /**
     * Returns the name of this resource. Names this content (e.g. file path, property name, etc)
     * @return the name of this resource. 
     */
    public abstract String getResourceName();

    /**
     * @return true if there is metadata on this content
     */
    public boolean hasMetadata();

    /**
     * Returns the metadata on this content. Optional, useful for files metadata
     * @return the metadata on this content. Optional, useful for files
     */
    public abstract IContentMetadataItem[] getMetadata();
    
    /**
     * Returns the data source (server/log, server/port, code base, host/file/properties) 
     * providing this content.
     * @return the data source (server/log, server/port, code base, host/file/properties) 
     * providing this content.
     */
    public abstract IDataSourceInstance getDataSourceInstance();
    
    /**
     * Returns the timestamp of the change if available, or the last modified time (milliseconds since January 1, 1970). 
     * @return the timestamp of the change if available, or the last modified time (milliseconds since January 1, 1970). 
     */
    public abstract long getChangeTimestamp();
       
    /**
     * Every content has an owner object within rave. Returns the string descriptor.
     * @return the string descriptor.
     */
    public String getResourceOwner();
    
}
