package com.dorratra.isengard.data;

import java.io.ObjectStreamException;

/**
 * Data that replaces itself with a canonical instance when it is read from an object stream.
 */
public interface IIsengardReadResolve {
    /**
     * Found by Java serialization through reflection, so the name and signature must stay exactly
     * this.
     */
    Object readResolve() throws ObjectStreamException;
}
