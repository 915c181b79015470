/*
 * Represents one named string property from a data source, serving both as the content and as its
 * own summary. The constructor wraps the raw string in a PropertyValue, and getChange pairs a
 * prior PropertyContent with this one in a PropertyContentChange. Serialization writes the name, a
 * version long of 1, the value and the data source, in that order. readExternal reads them back in
 * the same order and rejects any other version.
 */
package com.dorratra.rave.spec;

import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;

public class PropertyContent implements IContent, IContentSummary, Externalizable {

    private static final long serialVersionUID = 1L;
    
    private String fPropertyName;
    private IContentValue fPropertyValue;
    private IDataSourceInstance fDataSourceInstance;

    /**
     * Needed by Externalizable; readExternal fills every field afterwards.
     */
    public PropertyContent() {
    }
    
    public PropertyContent(IDataSourceInstance dsInstance, String propertyName, String propertyValue) {
        fDataSourceInstance = dsInstance;
        fPropertyName = propertyName;
        fPropertyValue = new PropertyValue(propertyValue);
    }
    
    /**
     * writeUTF needs a non-null property name; the value and the data source go through
     * writeObject and may be null.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeUTF(fPropertyName);
        // format version marker
        oo.writeLong(1L);
        oo.writeObject(fPropertyValue);
        oo.writeObject(fDataSourceInstance);
    }
    
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        fPropertyName = oi.readUTF();

        // The long is boxed here, so the Long branch handles the read: a version such as 2 throws
        // ClassNotFoundException before the value or the data source is consumed.
        long version = oi.readLong();
        Object versionObject = new Long(version);
        if (versionObject instanceof Long) {
            long versionNumber = ((Long) versionObject).longValue();
            if (versionNumber != 1) {
                throw new ClassNotFoundException("Unknown serialVersionUID for PropertyContent: " + versionNumber);
            }
            fPropertyValue = (IContentValue) oi.readObject();
        }
        else if (versionObject instanceof IContentValue) {
            fPropertyValue = (IContentValue) versionObject;
        }
        // The data source is read last, matching its position in writeExternal.
        fDataSourceInstance = (IDataSourceInstance) oi.readObject();
    }

    /**
     * A property carries no timestamp of its own, so -1 is returned on every call.
     */
    public long getChangeTimestamp() {
        return -1;
    }

    public String getResourceName() {
        return fPropertyName;
    }
    
    /**
     * No owner descriptor is kept for a property, so null is returned.
     */
    public String getResourceOwner() {
        return null;
    }

    public IContentValue getResourceValue() {
        return fPropertyValue;
    }

    public IDataSourceInstance getDataSourceInstance() {
        return this.fDataSourceInstance;
    }

    /**
     * This instance is the later content. A prior content of another type raises InvalidContent
     * here, and the PropertyContentChange constructor also rejects a different name. For example,
     * prior "port"="80" with this "port"="8080" yields a change whose previous value is 80 and
     * later value is 8080.
     */
    public IContentChange getChange(long changeDetectionTime, IContent priorContent) throws InvalidContent {
        if (!(priorContent instanceof PropertyContent)) {
            throw new InvalidContent("Not same type content! This: " + PropertyContent.class.getName() +
                    "; prior content: " + priorContent.getClass().getName());
        }
        PropertyContent priorProperty = (PropertyContent) priorContent;
        return new PropertyContentChange(changeDetectionTime, priorProperty, this);
    }

    /**
     * The class implements IContentSummary itself, so it is its own summary.
     */
    public IContentSummary getContentSummary() {
        return this;
    }
    
    /**
     * All three fields of this instance must be non-null, or the comparison throws
     * NullPointerException.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if (other instanceof PropertyContent) {
            PropertyContent otherPropertyContent = (PropertyContent) other;
            if (fDataSourceInstance.equals(otherPropertyContent.fDataSourceInstance) &&
                fPropertyName.equals(otherPropertyContent.fPropertyName) &&
                fPropertyValue.equals(otherPropertyContent.fPropertyValue)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the data source and the name feed the hash, not the value. Contents that differ only in
     * value share a hash, which still agrees with equals.
     */
    public int hashCode() {
        int code = HashCodeUtils.accumulateHashCode(fDataSourceInstance.hashCode(), fPropertyName);
        return code;
    }
    
    /**
     * Callers should test this first, because getMetadata throws UnsupportedOperationException.
     */
    public boolean hasMetadata() {
        return false;
    }
    
    public IContentMetadataItem[] getMetadata() {
        throw new UnsupportedOperationException();
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();  
    } 

}
