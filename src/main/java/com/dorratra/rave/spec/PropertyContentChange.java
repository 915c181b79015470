/*
 * Pairs an earlier and a later PropertyContent of one property with the time the change was
 * detected. The constructor requires both contents to have the same resource name. readExternal
 * restores the fields in the order writeExternal wrote them, without repeating that check. No
 * metadata changes are carried.
 */
package com.dorratra.rave.spec;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Represents a change between two versions of a property's value
 */
public class PropertyContentChange implements IContentChange, Externalizable {
    
    private static final long serialVersionUID = 1L;

    private PropertyContent previousContent;
    private PropertyContent laterContent;
    private long changeDetectionTime;
    
    /**
     * For deserialization: this leaves both contents null and the time at 0 until readExternal
     * runs.
     */
    public PropertyContentChange() {
    }
    
    /**
     * Only resource names are compared, not data sources or values. "port" against "port" passes;
     * "port" against "host" throws InvalidContent. A null content throws NullPointerException.
     */
    public PropertyContentChange(long changeDetectionTime, PropertyContent previousContent, PropertyContent laterContent) throws InvalidContent {
        if (! previousContent.getResourceName().equals(laterContent.getResourceName())) {
            throw new InvalidContent("Not same resource! Prior: " + previousContent.getResourceName() +
                    "; later: " + laterContent.getResourceName());
        }
        this.changeDetectionTime = changeDetectionTime;
        this.previousContent = previousContent;
        this.laterContent = laterContent;
    }
    
    /**
     * The stream order is previous content, later content, then detection time; readExternal
     * depends on it.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeObject(previousContent);
        oo.writeObject(laterContent);
        oo.writeLong(changeDetectionTime);
    }
    
    public void readExternal(ObjectInput oi) throws ClassNotFoundException, IOException {
        previousContent = (PropertyContent) oi.readObject();
        laterContent = (PropertyContent) oi.readObject();
        changeDetectionTime = oi.readLong();
    }
    
    public boolean hasMetadata() {
        return false;
    }

    /**
     * Returns null rather than an empty array, in line with hasMetadata returning false.
     */
    public IContentMetadataItemChange[] getContentMetadataChange() {
        return null;
    }

    public IContent getPreviousContent() {
        return previousContent;
    }

    public IContent getLaterContent() {
        return laterContent;
    }

    public long getChangeDetectionTime() {
        return changeDetectionTime;
    }

}
