package com.dorratra.rave.spec;

import com.dorratra.util.persistence.perst.IAutoPersist;

import java.io.Serializable;

/**
 * Represents a particular time (time unavailable) a point of content (e.g. a file) or 
 * a portion of content (e.g. a line in a file)
 */
public interface IContent extends IAutoPersist, Serializable {

    /**
     * Returns the name of this resource. Names this content (e.g. file path, property name, etc)
     * @return the name of this resource. 
     */
    public String getResourceName();
    
    /**
     * Returns the content of this resource
     * @return the content of this resource
     */
    public IContentValue getResourceValue();
    
    /**
     * Returns the content summary of this resource.
     * @return the content summary of this resource.
     */
    public IContentSummary getContentSummary();
    
    /**
     * @return true if there is metadata on this content
     */
    public boolean hasMetadata();
    
    /**
     * Returns the metadata on this content. Optional, useful for files metadata
     * @return the metadata on this content. Optional, useful for files
     */
    public IContentMetadataItem[] getMetadata();
    
    /**
     * Returns the data source (server/log, server/port, code base, host/file/properties) 
     * providing this content.
     * @return the data source (server/log, server/port, code base, host/file/properties) 
     * providing this content.
     */
    public IDataSourceInstance getDataSourceInstance();
    
    /**
     * Returns a change describing the difference between a prior content and this content.
     * @param changeDetectionTime as reported by the data source
     * @param otherContent the prior content to be compared not null
     * @return returns a change describing the difference between a prior content and this content.
     * @throws InvalidContent if we do not have the same content, ex property or or different properties
     */
    public IContentChange getChange(long changeDetectionTime, IContent otherContent) throws InvalidContent;
    
    /**
     * Every content has an owner object within rave. Returns the string descriptor.
     * @return the string descriptor.
     */
    public String getResourceOwner();
}
