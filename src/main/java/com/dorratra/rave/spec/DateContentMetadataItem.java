/*
 * Holds one named Date as metadata on a content, and compares items by both name and date.
 * writeExternal and readExternal must stay in step: the name goes first as a UTF string, then the
 * Date as an object.
 */
package com.dorratra.rave.spec;

import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class DateContentMetadataItem implements IContentMetadataItem, Externalizable {

    private static final long serialVersionUID = 1L;
    private String name;
    private Date value;
    
    /**
     * Externalizable needs this public no-arg constructor: deserialization creates the object here
     * and readExternal then fills both fields.
     */
    public DateContentMetadataItem() {
    }
    
    public DateContentMetadataItem(String name, Date value) {
        this.name = name;
        this.value = value;
    }
    
    /**
     * writeUTF rejects a null name, while a null Date is written as a null object reference.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeUTF( name );
        oo.writeObject(value);
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        name = oi.readUTF();
        value = (Date) oi.readObject();
    }
    
    public String getItemName() {
        return name;
    }

    public Object getItemValue() {
        return value;
    }

    /**
     * Reads name and value of this instance directly, so a null name or value throws
     * NullPointerException when compared with another DateContentMetadataItem.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if (other instanceof DateContentMetadataItem) {
            DateContentMetadataItem otherSimpleMetadataContent = ((DateContentMetadataItem) other);
            if (name.equals(otherSimpleMetadataContent.name) &&
                value.equals(otherSimpleMetadataContent.value)) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // Built from the same two fields equals compares, so a null name throws here as well.
        return HashCodeUtils.accumulateHashCode(name.hashCode(), value);
    }
}
