package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/** A class that is used as a wrapper key  for maps with Weak key mapping to
 * values.  */
public class WeakIdentityKey<T>
        extends WeakReference<T>
        implements IIdentityKey<T> {

    /**
     * The identity hash is taken at construction and kept, so equals() and hashCode() still work
     * after the referent is collected.
     */
    private int fHash = 0;

    public WeakIdentityKey(T referent, ReferenceQueue q) {
        super(referent, q);
        fHash = System.identityHashCode(referent);
    }

    /**
     * Returns true if <code>o</code> is an <code>IIdentityKey</code> and its
     * referent is identity equal to this object's referent.  If
     * <code>o</code> is an <code>IIdentityKey</code> whose referent has been
     * garbage collected, this method compares <code>o</code>'s hash code
     * to this object's {@link #hashCode hashCode} and returns true if they
     * are equal.
     */
    @Override
	public boolean equals(Object o) {
        if (!(o instanceof IIdentityKey)) {
            return false;
        }
        // A referent that has been collected compares by hash alone, so two different collected
        // keys with equal hashes are treated as equal, which lets a cleared key still be matched
        // to find its map entry.
        T k = ((IIdentityKey<T>) o).get();
        // the other key's referent has been collected, so only the hash codes can be compared
        if (k == null) {
            return o.hashCode() == fHash;
        } else {
            return get() == k;
        }
    }

    /** Returns the identity hash code the referent had when this key was
     * created, so it stays the same after the referent is collected.  */
    @Override
	public int hashCode() {
        return fHash;
    }
}
