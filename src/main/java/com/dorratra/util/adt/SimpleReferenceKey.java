/*
 * Wraps a referent as a key whose equality and hash follow the referent's own equals and hashCode.
 */
package com.dorratra.util.adt;

public class SimpleReferenceKey<T> implements IReferenceKey<T> {

    private final T ref;

    public SimpleReferenceKey(final T referent) {
        ref = referent;
    }

    public T get() {
        return ref;
    }

    public boolean equals(final Object o) {
        if (!(o instanceof IReferenceKey)) {
            return false;
        }

        final T k = ((IReferenceKey<T>) o).get();

        // A null on either side never matches, so a key holding null is not equal even to itself.
        if (k == null) {
            return false;
        }

        return (ref == null) ? false : ref.equals(k);
    }

    public int hashCode() {
        return (ref == null) ? 0 : ref.hashCode();
    }
}
