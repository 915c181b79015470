package com.dorratra.isengard.postoffice;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Stands for an {@link IConstructorExternalizable} in an object stream: its class name, then what
 * its writeExternal writes. Reading calls the class's constructor taking an ObjectInput and
 * resolves to the object it builds.
 */
final class ConstructorExternalizedObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient because writeObject writes the object by hand instead of by default serialization.
     */
    private transient IConstructorExternalizable fObject;

    ConstructorExternalizedObject(IConstructorExternalizable object) {
        fObject = object;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes no field data, since the only field is transient, but keeps the stream layout
        // standard for this class.
        out.defaultWriteObject();
        out.writeUTF(fObject.getClass().getName());
        fObject.writeExternal(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String className = in.readUTF();
        // The cast means this can be read only from an IsengardObjectInputStream; any other stream
        // fails with ClassCastException.
        Class c = ((IsengardObjectInputStream)in).loadClass(className);
        // loadClass returns null instead of throwing when no hub class loader knows the name.
        if (c == null) {
            throw new ClassNotFoundException(className);
        }
        // Refuses any class that is not an IConstructorExternalizable before any of its
        // constructors runs.
        if (!IConstructorExternalizable.class.isAssignableFrom(c)) {
            throw new InvalidClassException(className, "not an IConstructorExternalizable");
        }
        try {
            Constructor constructor = c.getDeclaredConstructor(new Class[] {ObjectInput.class});
            // Lets a private or package-private constructor be used.
            constructor.setAccessible(true);
            // The constructor reads its state straight from this stream, just after the class
            // name.
            fObject = (IConstructorExternalizable)constructor.newInstance(new Object[] {in});
        } catch (InvocationTargetException e) {
            // I/O and class-not-found errors thrown inside the constructor pass through unchanged;
            // any other cause is wrapped in InvalidClassException.
            if (e.getTargetException() instanceof IOException) {
                throw (IOException)e.getTargetException();
            } else if (e.getTargetException() instanceof ClassNotFoundException) {
                throw (ClassNotFoundException)e.getTargetException();
            }
            throw (InvalidClassException)new InvalidClassException(className, e.getTargetException().toString()).initCause(e);
        } catch (Exception e) {
            // Covers a missing constructor, an abstract class, access failures and similar
            // reflection errors.
            throw (InvalidClassException)new InvalidClassException(className, e.toString()).initCause(e);
        }
    }

    private Object readResolve() {
        return fObject;
    }
}
