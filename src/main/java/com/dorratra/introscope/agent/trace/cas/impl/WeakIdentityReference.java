package com.dorratra.introscope.agent.trace.cas.impl;

import java.lang.ref.WeakReference;

/**
 * Reference facade which provides its own mechanism of reference comparisons in a case where
 * there are no valid references remaining.
 */
public class WeakIdentityReference extends WeakReference
{

	/**
	 * Cache of identityHashCode. This value is retrieved once at construction time.
	 */
	private int fHash = 0;

	/**
	 * Constructor for WeakIdentityReference.
	 * @param referent
	 */
	public WeakIdentityReference(Object referent) {
		super(referent);
		// The hash is taken while the referent is still reachable, so it stays stable after the
		// referent is collected.
		fHash = System.identityHashCode( referent );
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if( ! ( o instanceof WeakReference ) )
			return false;
		else {
			Object k = ((WeakReference)o).get();
			if( k == null ) {
				// Once the other referent is gone, equality falls back to comparing cached hashes,
				// so a cleared key can still be matched for removal. Different objects with the
				// same identity hash then compare equal.
				return o.hashCode() == fHash;
			} else {
				// Both live: equal only when they refer to the very same object.
				return get() == k;
			}
		}
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return fHash;
	}
}
