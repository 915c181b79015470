/*
 * Records the Date held by one named metadata item before and after a content change.
 * writeExternal writes the name, the previous date and the later date, and readExternal must read
 * them back in that same order.
 */
package com.dorratra.rave.spec;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class DateContentMetadataItemChange implements IContentMetadataItemChange, Externalizable {

    private static final long serialVersionUID = 1L;
    
    private String itemName;
    /**
     * Both dates are package-private, so classes in this package can read or replace them without
     * going through the constructor.
     */
    Date previousValue;
    Date laterValue;
    
    public DateContentMetadataItemChange() {
    }
    
    public DateContentMetadataItemChange(String itemName, Date previousValue, Date laterValue) {
        this.itemName = itemName;
        this.previousValue = previousValue;
        this.laterValue = laterValue;
    }

    /**
     * Either Date may be null because writeObject accepts null, but the item name must be non-null
     * for writeUTF.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeUTF(itemName);
        oo.writeObject(previousValue);
        oo.writeObject(laterValue);
    }

    public void readExternal(ObjectInput oi) throws ClassNotFoundException, IOException {
        itemName = oi.readUTF();
        previousValue = (Date) oi.readObject();
        laterValue = (Date) oi.readObject();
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
