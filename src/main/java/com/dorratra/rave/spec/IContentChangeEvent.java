package com.dorratra.rave.spec;

import com.dorratra.util.persistence.perst.IAutoPersist;

import java.io.Serializable;

/**
 * Represents a change between two versions of a content (e.g. set two lines in a file. A pair of content 
 * objects and the change.
 *
 * This is the serializable/storage object to be used if the change has to be inspected later and
 * IContentChangeEventSummary is insufficient.
 */
public interface IContentChangeEvent extends IAutoPersist, Serializable {
    
    /**
     * Returns the time change was detected (milliseconds since January 1, 1970). 
     * @return the time change was detected (milliseconds since January 1, 1970). 
     */
    public long getDetectionTimestamp();
    
    /**
     * Returns the time the change actually occurred.
     * @return the time the change actually occurred. If no change timestamp is provided
     * by the data source, returns a negative value
     */
    public long getChangeTimestamp();
    
    /**
     * @return true if changeTimestamp is available from the data source. 
     */
    public boolean isChangeTimestampAvailable();
    
    /**
     * Returns the resource name, resource type and the data source (server/log, server/port, code base, host/file/properties)
     * providing this content.
     * @return the resource name, resource type and the data source (server/log, server/port, code base, host/file/properties)
     * providing this content.
     */
    public IContentChangeEventSummary getContentChangeEventSummary();
    
    /**
     * Expensive. Actually calculates the change between the two versions of a content (e.g. the change in the content
     * log file data source's line (int) 5 (String Resource name) between the time the file changes were detected and the 
     * change time if available).
     * 
     * @param resource - the content (not null) from which to derive the change. Must be the same resource and the same
     * resource type as in the IContentChangeEvent
     * @return Change object reporting the difference between the given content and the later content. If the given 
     * content is the earlier content, the later content is returned. If the given content is the later content,
     * the earlier content is returned
     * @throws InvalidContent if the given content is neither the earlier content nor the later content
     */
    public IContentChange getChange(IContent resource) throws InvalidContent;
    
    /**
     * @return Same as IContentSummary.getResourceName().
     */
    public String getResourceName();
    
    /**
     * @return the type of the changed resource.
     */
    public Class getResourceType();
    
    /**
     * @return Same as IContentSummary.getDataSourceInstance().
     */
    public IDataSourceInstance getDataSourceInstance();
    
    /**
     * Returns the earlier version of the content (e.g. a line in a file) or a file, property etc if
     * more than one version of this resource is not available (e.g. when a file was deleted or created.
     * @return the earlier version of the content (e.g. a line in a file)
     * or a file, property etc if more than one version of this resource is not available 
     * (e.g. when a file was deleted or created.
     */
    public IContent getContent();
    
    /**
     * @return true if the event is a deletion where there is only one content version
     */
    public boolean isDeletionEvent();
    
    /**
     * @return true if the event is a modification where there are two content versions
     */
    public boolean isModificationEvent();
    
    /**
     * @return true if the event is an addition where there is only one content version
     */
    public boolean isAdditionEvent();
}
