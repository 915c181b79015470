/*
 * Builds lookup keys whose hash is computed once at construction and whose equality is object
 * identity, so two instances with equal contents are still different keys. getImmutableEndKey
 * lazily builds, under the instance lock, a single end key with kEndKey prepended to the elements.
 * It returns that same instance on every later call.
 */
package com.dorratra.introscope.agent.trace.hc2;

/**
 * before this should be used we have to test it
 *
 */
public class AImmutableBlameComponent extends ABlameComponent {
	final int hashcode;
	
	protected AImmutableBlameComponent(Object[] theArray) {
		super(theArray);
		// The hash reflects the element values at construction; later changes inside the elements
		// do not alter it.
		hashcode = super.hashCode();
	}
	
	public static ABlameComponent getImmutableInstance(Object object) {
		AImmutableBlameComponent result = new AImmutableBlameComponent(new Object[] { object });
		return result;
	}
	
	public static ABlameComponent getImmutableInstance(Object objecta, Object objectb) {
		AImmutableBlameComponent result = new AImmutableBlameComponent(new Object[] { objecta , objectb});
		return result;
	}
	
	public static ABlameComponent getImmutableArrayInstance(Object[] object) {
		AImmutableBlameComponent result = new AImmutableBlameComponent(object);
		return result;
	}
	
	private ABlameComponent fEndKey;
	
	public synchronized ABlameComponent getImmutableEndKey() {
		if (fEndKey == null) {
			// For elements [a, b], the end key holds [kEndKey, a, b], a three-element array.
			Object[] arrayend = new Object[fArrayLength + 1];
			System.arraycopy(fArray, 0, arrayend, 1, fArrayLength);
			arrayend[0] = kEndKey;
			fEndKey = new AImmutableBlameComponent(arrayend);
		}
		return fEndKey;
	}
	
	public boolean equals(Object b) {
		return b==this;
	}
	
	@Override
	public int hashCode() {
		return hashcode;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("immutable[");
		for (int i = 0; i < fArrayLength; i++) {
			sb.append(fArray[i]);
			if (i < (fArrayLength - 1)) {
				sb.append(", ");
			}
		}

		sb.append("]");
		return sb.toString();
	}

}
