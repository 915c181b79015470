package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Wraps a weak reference into an object key
 */
public class WeakReferenceKey<T> extends WeakReference<T> implements IReferenceKey<T> {
	
	private int fHash = 0;
	
	/**
	 * Initializes the key with the given object.
	 * 
	 * @param obj		Object to use in the equals methods.
	 * @param refQueue	Reference queue to add this object to for purging.
	 */
	public WeakReferenceKey(T obj, ReferenceQueue refQueue) {
		super(obj, refQueue);
		// The hash is saved now because get() returns null once the referent is collected, and the
		// key must still land in the same bucket to be removed. A null obj throws
		// NullPointerException here.
		fHash = obj.hashCode();
	}
	
	/**
	 * This key's objects are equal if their objects are equal or if they are both null and if the hash codes are equal
	 * 
	 * @return boolean indicating that this key equals the pass key
	 */
	public boolean equals(Object otherKey) {
		if (otherKey instanceof IReferenceKey) {
			T k = (T)((IReferenceKey)otherKey).get();
			T ref = get();
			
			// Two cleared keys can no longer compare their referents, so only their saved hash
			// codes decide.
			if  (k == null && ref == null) {
				return fHash == otherKey.hashCode();
			} else if (k != null && ref != null) {
				return ref.equals(k);
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Computes the hashcode of this object. 
	 * 
	 * @return the hashcode that this key was created with.
	 */
	public int hashCode() {
		return fHash;
    }
}
