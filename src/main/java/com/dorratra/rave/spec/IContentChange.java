package com.dorratra.rave.spec;

import java.io.Serializable;

/**
 * Represents a change between two versions of a content
 */
public interface IContentChange extends Serializable{
    
    /**
     * @return true if there is metadata on this change
     */
    public boolean hasMetadata();
    
    /**
     * Returns metadata on this change. Optional, useful for files metadata
     * @return metadata on this change. Optional, useful for files
     */
    public IContentMetadataItemChange[] getContentMetadataChange();
    
    /**
     * Returns the prior (earlier) content
     * @return the prior (earlier) content
     */
    public IContent getPreviousContent();

    /**
     * Returns the later content
     * @return the later content
     */
    public IContent getLaterContent();
    
    /**
     * Returns change detection time (as reported by the data source)
     * @return change detection time (as reported by the data source)
     */
    public long getChangeDetectionTime();
}
