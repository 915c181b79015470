/*
 * Wraps a property's string value so it can be stored and compared as an IContentValue; it is
 * serialized as one UTF string.
 */
package com.dorratra.rave.spec;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PropertyValue implements IContentValue, Externalizable {

    private static final long serialVersionUID = 1L;
    
    private String fValue;

    /**
     * Required by Externalizable; readExternal sets the value.
     */
    public PropertyValue() {
    }
    
    public PropertyValue(String value) {
        fValue = value;
    }

    /**
     * writeUTF rejects a null value and throws UTFDataFormatException for strings over 65535
     * encoded bytes.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeUTF(fValue);
    }

    public void readExternal(ObjectInput oi) throws IOException {
        fValue = oi.readUTF();
    }

    public String getStringValue() {
        return fValue;
    }

    /**
     * Compares only by string value and throws NullPointerException when fValue is null; hashCode
     * is overridden to match.
     */
    public boolean equals(Object other) {
        if (other instanceof PropertyValue) {
            PropertyValue otherValue = (PropertyValue) other;
            return fValue.equals(otherValue.fValue);
        }
        return false;

    }

    /**
     * A null value hashes to 0; otherwise equal strings give equal hashes through String.hashCode.
     */
    public int hashCode() {
        return fValue == null ? 0 : fValue.hashCode();
    }
}
