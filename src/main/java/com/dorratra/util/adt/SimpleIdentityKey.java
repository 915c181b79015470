package com.dorratra.util.adt;

/**
 * This helper class allows one to correctly key objects based on their<br>
 * memory identity rather than their equals method.
 */
public class SimpleIdentityKey<T> implements IIdentityKey<T> {

    private volatile T fReferent;

    public SimpleIdentityKey(final T referent) {
        fReferent = referent;
    }

    public final T get() {
        return fReferent;
    }

    /**
     * Two keys are equal when their referents are the same object. The other key can be any
     * IIdentityKey, not only this class.
     */
    public final boolean equals(final Object o) {
        if ((o != null) && (o instanceof IIdentityKey)) {
            final T k = ((IIdentityKey<T>) o).get();
            return (fReferent == k);
        }

        return false;
    }

    public final int hashCode() {
        return System.identityHashCode(fReferent);
    }

    /**
     * Changing the referent while the key is stored in a hash structure changes its hashCode, so
     * the entry can no longer be found there.
     */
    public void set(T referent) {

        fReferent = referent;
    }
}
