package com.dorratra.introscope.spec.server.beans.properties.specifiers;

import com.dorratra.introscope.spec.server.api.IPropertySpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Matches any properties that matches any of the specified property specifiers. 
 */
public class BooleanOrPropertySpecifier implements IPropertySpecifier, Externalizable {

    private static final long serialVersionUID = 3064857025775473066L;
    
    /**
     * Null until set by the array constructor or readExternal; matches and toString then throw
     * NullPointerException.
     */
    private IPropertySpecifier[] fSpecifiers;
    
    /** Default ctor for externalizable */
    public BooleanOrPropertySpecifier(){
        
    }
    
    /**
     * Creates a new property specifier that matches any property names
     * that are matched by any of the given property specifiers. 
     *  
     * @param specifiers an array of specifiers.
     */
    public BooleanOrPropertySpecifier(IPropertySpecifier[] specifiers){
        fSpecifiers = specifiers;
    }
    
    
    /**
     * Matches any properties that matches any of the specified property specifiers. 
     */
    public boolean matches(CharSequence propertyName) {
        // Short-circuits on the first match; an empty array matches nothing.
        for (int i = 0; i < fSpecifiers.length; i++) {
            if (fSpecifiers[i].matches(propertyName))
                return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Example: three specifiers print as "a OR b OR c"; an empty array prints "".
        if (fSpecifiers.length > 0)
            buf.append(fSpecifiers[0]);
        
        for (int i = 1; i < fSpecifiers.length; i++) {
            buf.append(" OR ");
            buf.append(fSpecifiers[i]);
        }
        return buf.toString();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The whole array is written as one object, so readExternal must read it back as a single
        // IPropertySpecifier[].
        out.writeObject(fSpecifiers);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fSpecifiers = (IPropertySpecifier[]) in.readObject();
    }

}
