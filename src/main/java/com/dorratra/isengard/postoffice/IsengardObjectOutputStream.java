package com.dorratra.isengard.postoffice;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The object stream messages are written with. Objects that write themselves with writeExternal
 * and are read back by a constructor taking an ObjectInput are replaced by a wrapper that does
 * both.
 */
final class IsengardObjectOutputStream extends ObjectOutputStream {
    IsengardObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        // Without this, replaceObject is never called.
        enableReplaceObject(true);
    }

    protected Object replaceObject(Object obj) {
        if (obj instanceof IConstructorExternalizable) {
            // A new wrapper is written in place of each such object, so the wrapper's class is
            // what goes on the stream.
            return new ConstructorExternalizedObject((IConstructorExternalizable)obj);
        }
        return obj;
    }
}
