/*
 * Records the string held by one named metadata item before and after a content change. All three
 * strings are written with writeUTF and read back in the same order: name, previous value, later
 * value.
 */
package com.dorratra.rave.spec;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SimpleContentMetadataItemChange implements IContentMetadataItemChange, Externalizable {

    private static final long serialVersionUID = 1L;
    
    private String itemName;
    /**
     * Package-private, so classes in this package can read or replace the values directly.
     */
    String previousValue;
    String laterValue;
    
    public SimpleContentMetadataItemChange() {
    }
    
    public SimpleContentMetadataItemChange(String itemName, String previousValue, String laterValue) {
        this.itemName = itemName;
        this.previousValue = previousValue;
        this.laterValue = laterValue;
    }

    /**
     * All three strings must be non-null, because writeUTF throws NullPointerException on null,
     * even for a value that was absent before or after the change.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeUTF(itemName);
        oo.writeUTF(previousValue);
        oo.writeUTF(laterValue);
    }

    public void readExternal(ObjectInput oi) throws IOException  {
        itemName = oi.readUTF();
        previousValue = oi.readUTF();
        laterValue = oi.readUTF();
    }
    
    public String getItemName() {
        return itemName;
    }

   
    public Object getPreviousItemValue() {
        return previousValue;
    }

    
    public Object getLaterItemValue() {
        return laterValue;
    }
}
