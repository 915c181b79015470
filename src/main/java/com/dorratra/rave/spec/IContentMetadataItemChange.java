/*
 * Contract for one named metadata entry's value before and after a content change.
 */
package com.dorratra.rave.spec;

import java.io.Serializable;

public interface IContentMetadataItemChange extends Serializable {

    public String getItemName();

    public Object getPreviousItemValue();

    public Object getLaterItemValue();
}
