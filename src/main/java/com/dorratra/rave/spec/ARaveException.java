/*
 * Checked base exception for Rave whose externalized form is empty: both methods write and read
 * nothing. The message therefore does not travel through serialization, and concrete subclasses
 * need public no-arg constructors.
 */
package com.dorratra.rave.spec;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class ARaveException extends Exception implements Externalizable {

    protected ARaveException() {
    }

    protected ARaveException(String msg) {
        super(msg);
    }

    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
        // Intentionally empty.
    }
    public void writeExternal(ObjectOutput o) throws IOException {
        // Intentionally empty.
    }

}
