package com.dorratra.util;

import java.lang.ref.WeakReference;

/**
 * Equality is by reference identity. The hash is taken once at construction, so it stays stable
 * after a weak referent is collected or cleared.
 */
public final class IdentityWrapper {
    /** returns Hard referenced IdentityWrappers */
	public static IdentityWrapper createIdentityWrapper (Object obj) {
	    return new IdentityWrapper (obj , false);
	}
	/** returns weak referenced IdentityWrappers */
    public static IdentityWrapper createWeakReferenceIdentityWrapper (Object obj) {
        return new IdentityWrapper (obj, true);
    }
    
    private IdentityWrapper (Object obj, boolean weakRef) {
	    assert (obj != null);
	    // Rejects null even when assertions are disabled.
	    if (obj == null) throw new NullPointerException ();
	    fStrongReference = weakRef ? null : obj;
	    fWeakReference = weakRef ? new WeakReference (obj) : null;
	    fHashCode = System.identityHashCode(obj);
	}  

	/** this wrapper keeps a hard reference if one was passed in, else a weak ref is used */
	private final Object fStrongReference;
	/** this wrapper keeps a hard reference if one was passed in, else a weak ref is used */
	private final WeakReference fWeakReference;          
	private final int fHashCode;
	
	public Object get() {
	    if (fWeakReference != null)
	        return fWeakReference.get();
	    else
	        return fStrongReference;
	} 
	
	/**
	 * Has no effect on a hard-referenced wrapper.
	 */
	public void clear() {
	    if (fWeakReference != null) fWeakReference.clear();
	}
	
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        else if(obj instanceof IdentityWrapper) {
            // Once the referent is gone, a wrapper equals only itself.
            Object wrappedObject = get();
            if(wrappedObject != null)
                return wrappedObject == ((IdentityWrapper)obj).get();
            else
                return false;
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        return fHashCode;
    }

    static Class cachedClass = null;
    
}
