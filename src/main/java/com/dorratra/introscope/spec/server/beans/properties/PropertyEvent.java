/*
 * Carries one property change (its state, name, new value and, for changes, the old value) in a
 * form that can cross the wire through Externalizable. Events are built through the three static
 * factories, which fix the state code to kAdded, kRemoved or kChanged; only createChangedEvent
 * records an old value. readExternal reads the fields in exactly the order writeExternal writes
 * them, so the two must change together.
 */
package com.dorratra.introscope.spec.server.beans.properties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Agent Property change event.<br>
 * Callbacks for property changes, agents, etc. use this object to convey
 * property changes.
 * 
 */
public class PropertyEvent implements Externalizable {
    private static final long serialVersionUID = -2828287268716354826L;

	public static final PropertyEvent kEmptyPropertyEventArray[] = {};
	
	/**
	 * State codes are compared with ==, so any other number, such as the 0 left by the no-arg
	 * constructor before readExternal runs, answers false to all three isXxxEvent checks.
	 */
	public static final int kAdded = 1;
	public static final int kRemoved = 3;
	public static final int kChanged = 5;
	
	private String fName;
	private String fOldValue;
	private String fValue;
	private int	  fState; 
	
	/** For uninitialized (readExternal)  */
	public PropertyEvent() {}

	/**
	 * Private, so states are set only by the factories or by readExternal.
	 */
	private PropertyEvent(int state, String name, String value, String oldValue) {
		fState = state;
		fName = name;
		fValue = value;
		fOldValue = oldValue;	
	}
	
	public static PropertyEvent createAddedEvent(String name, String value) {
		return new PropertyEvent(kAdded, name, value, null);
	}
	
	public static PropertyEvent createRemovedEvent(String name, String value) {
		return new PropertyEvent(kRemoved, name, value, null);
	}

	public static PropertyEvent createChangedEvent(String name, String nvalue, String ovalue) {
		return new PropertyEvent(kChanged, name, nvalue, ovalue);
	}
	
	public String getPropertyName() { return fName; }
	
	public String getOldPropertyValue() { return fOldValue; }
	
	public String getPropertyValue() { return fValue; }
	
	public boolean isAddedEvent() { return (fState == kAdded); }
	public boolean isRemovedEvent() { return (fState == kRemoved); }
	public boolean isChangedEvent() { return (fState == kChanged); }
	
	public int getState() { return fState; }
	
	public boolean equals(Object lhs) {
		if (null == lhs)
			return false;

		if (lhs instanceof PropertyEvent == false)
			return false;

		PropertyEvent rhs = (PropertyEvent) lhs;

		// Fields are compared in the order state, name, value, old value; for value and old value
		// two nulls count as equal.
		if (getState() != rhs.getState())
			return false;

		if (getPropertyName().equals(rhs.getPropertyName()) == false) {
			return false;
		}

		if (getPropertyValue() == null) {
			if (rhs.getPropertyValue() != null)
				return false;
		} else if (getPropertyValue().equals(rhs.getPropertyValue()) == false) {
			return false;
		}

		if (getOldPropertyValue() == null) {
			if (rhs.getOldPropertyValue() != null)
				return false;
		} else if (getOldPropertyValue().equals(rhs.getOldPropertyValue()) == false) {
			return false;
		}
		
		return true;
	}

	public int hashCode() {
		// Uses name and state only, a subset of what equals compares, so equal events always hash
		// alike.
		return (fName.hashCode() ^ fState);
	}
	
    public String toString() {
        // Any state other than kAdded or kRemoved is labelled Changed; e.g. an added event prints
        // "Added a=1", and a change from 0 to 1 prints "Changed a=1 (0)".
        String value = (getState() == kAdded) ? "Added " : (getState() == kRemoved) ? "Removed " : "Changed ";

        StringBuffer buf = new StringBuffer();
        buf.append(value);
        buf.append(getPropertyName());
        buf.append("=");
        buf.append(getPropertyValue());
        
        if (null != getOldPropertyValue()) {
            buf.append(" (");
            buf.append(getOldPropertyValue());
            buf.append(")");
        }

        return buf.toString();
    }

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fState = in.readInt();
		fName = (String) in.readObject();
		fValue = (String) in.readObject();
		fOldValue = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(fState);
		out.writeObject(fName);
		out.writeObject(fValue);
		out.writeObject(fOldValue);
	}

	public boolean getPropertyValueAsBoolean() {
		// Boolean.valueOf yields true only for "true" in any letter case, and false for null or
		// any other text; the result is then auto-unboxed.
		return Boolean.valueOf(fValue);
	}
	
}
