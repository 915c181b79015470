/*
 * Contract for a persistable content value that can be read back as a string.
 */
package com.dorratra.rave.spec;

import com.dorratra.util.persistence.perst.IAutoPersist;

import java.io.Serializable;

public interface IContentValue extends Serializable, IAutoPersist {

    public String getStringValue();
}
