package com.dorratra.rave.spec;

import com.dorratra.util.persistence.perst.IAutoPersist;

import java.io.Serializable;

/**
 * Represents a summary of a change that occurred between two versions of a content (e.g. what changed in
 * a file, property) or of a content that was removed or added (line in file, property). 
 *
 * This is the in-process/non-lookback-supporting object that can be examined without making a call
 * to the data source. 
 */
public interface IContentChangeEventSummary extends IAutoPersist, Serializable {
    
    /** Addition Flag */
    public final static int kAddition            = 1;

    /** Deletion Flag */
    public final static int kDeletion            = kAddition*2;

    /** Modification Flag */
    public final static int kModification        = kDeletion*2;

    /** All Changes */
    public final static int kAllChanges          = kAddition | kDeletion | kModification;

    /**
     * Returns the time change was detected (milliseconds since January 1, 1970). 
     * @return the time change was detected (milliseconds since January 1, 1970). 
     */
    public abstract long getDetectionTimestamp();
    
    /**
     * Returns the time the change actually occurred.
     * @return the time the change actually occurred. If no change timestamp is provided
     * by the data source, returns a negative value
     */
    public abstract long getChangeTimestamp();
    
    /**
     * @return true if changeTimestamp is available from the data source. 
     */
    public abstract boolean isChangeTimestampAvailable();
    
    /**
     * Returns the ContentSummary representing the summary information of the change
     * @return the ContentSummary representing the summary information of the change
     */
    public abstract IContentSummary getContentSummary();
    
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
    
    /**
     * Every content has an owner object within rave. Returns the string descriptor.
     * @return the string descriptor (not null).
     */
    public String getResourceOwner();

    /**
     * Returns true if any content data type in set matches the supplied flags (use
     * the kXXX from IContentChangeEventSummary to build the flags). 
     * @param contentDataType one or more logically ORed kXXX 
     * @return true if any content data type in set matches the supplied flags 
     */
    public boolean changeTypeMatches(int contentDataType);
    
}
