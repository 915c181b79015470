/*
 * Holds one named string value as content metadata. It is written as two UTF strings, name then
 * value, and items are compared by both fields.
 */
package com.dorratra.rave.spec;

import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SimpleContentMetadataItem implements IContentMetadataItem, Externalizable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String value;
    
    /**
     * Required by Externalizable; readExternal fills both fields.
     */
    public SimpleContentMetadataItem() {
    }
    
    public SimpleContentMetadataItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    /**
     * Both strings must be non-null and at most 65535 encoded bytes, or writeUTF throws.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeUTF( name );
        oo.writeUTF( value );
    }

    public void readExternal(ObjectInput oi) throws IOException {
        name = oi.readUTF();
        value = oi.readUTF();
    }
    
    public String getItemName() {
        return name;
    }

    public Object getItemValue() {
        return value;
    }

    /**
     * Reads name and value of this instance directly, so null fields throw NullPointerException.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if (other instanceof SimpleContentMetadataItem) {
            SimpleContentMetadataItem otherSimpleMetadataContent = ((SimpleContentMetadataItem) other);
            if (name.equals(otherSimpleMetadataContent.name) &&
                value.equals(otherSimpleMetadataContent.value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same two fields as equals; a null name throws here.
     */
    public int hashCode() {
        return HashCodeUtils.accumulateHashCode(name.hashCode(), value);
    }
}
