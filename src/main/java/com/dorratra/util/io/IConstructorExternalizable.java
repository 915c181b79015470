package com.dorratra.util.io;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * An object that writes itself with writeExternal and is read back by a constructor that takes
 * an ObjectInput and reads the same fields in the same order.
 */
public interface IConstructorExternalizable extends Serializable
{
    /**
     * The fields written here must match the reading constructor in number, type and order.
     */
    public void writeExternal(ObjectOutput out) throws IOException;
}
