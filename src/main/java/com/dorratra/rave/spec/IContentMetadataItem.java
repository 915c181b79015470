/*
 * Contract for one named metadata entry whose value is returned as a plain Object.
 */
package com.dorratra.rave.spec;

import java.io.Serializable;

public interface IContentMetadataItem extends Serializable {

    public String getItemName();

    public Object getItemValue();
}
