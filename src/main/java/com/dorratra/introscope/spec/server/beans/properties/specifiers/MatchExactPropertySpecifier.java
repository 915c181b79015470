package com.dorratra.introscope.spec.server.beans.properties.specifiers;

import com.dorratra.introscope.spec.server.api.IPropertySpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Specifies a property name that must exactly match the given property name. 
 *
 */
public class MatchExactPropertySpecifier implements IPropertySpecifier, Externalizable {

    private static final long serialVersionUID = 1344565368824752951L;
    
    /**
     * Null after the no-arg constructor until readExternal; matches then throws
     * NullPointerException.
     */
    private String fPropertyName;
    
    /** Default ctor for externalizable */
    public MatchExactPropertySpecifier(){
        
    }
    
    /**
     * Creates a new property specifier that matches exactly the given property name.
     * 
     * @param propertyName the property name to match.
     */
    public MatchExactPropertySpecifier(String propertyName){
        fPropertyName = propertyName;
    }
    
    /**
     * Gets the property name that this property specifier is matching exactly.
     * @return the property name.
     */
    public String getPropertyName() {
        return fPropertyName;
    }

    /**
     * Returns true only if the given <code>propertyName</code> exactly matches 
     * this specifier's property name.
     */
    public boolean matches(CharSequence propertyName) {
        // Compares against any CharSequence, but String.equals is true only when the argument is
        // itself a String with the same characters, so a StringBuilder never matches.
        return fPropertyName.equals(propertyName);
    }
    
    public String toString() {
        return getPropertyName();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Written and read as one object; both sides must keep this single-field format.
        out.writeObject(fPropertyName);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fPropertyName = (String) in.readObject();
    }
    
}
