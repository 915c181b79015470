package com.dorratra.introscope.stat.blame;

import com.dorratra.util.HashCodeUtils;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class represents a snapshot of a blame stack.  It is used by Blame Gatherers
 * to keep track of who the current Blamed Component is, as well as who was
 * Blamed by them, and so on.  By analyzing an Instance of this class you can
 * determine who is Blamed for a certain value, which can allow you to view
 * all values for a particular metric in terms of who was responsible for those
 * values.
 * <p>
 * This class is a singly linked list ending in a terminal node with no parent
 * (the static kEmptyBlameStackSnapshot).  New snapshots are obtained through the
 * getBlameStackSnapshot factory methods.
 *
 *
 */
final public class BlameStackSnapshot implements Externalizable {
    private static final long serialVersionUID = 963713399615289694L;
    /**
     * Terminal node of every chain. Its null parent gives it a component count of 0, and its empty
     * component is never printed or compared.
     */
    public static final BlameStackSnapshot kEmptyBlameStackSnapshot = new BlameStackSnapshot(null, "");

    /**
     * Each new node is immutable once built, so a parent can be shared by many children.
     */
    public static BlameStackSnapshot getBlameStackSnapshot(BlameStackSnapshot parent, String component) {
        Assertion.wilyAssert(parent != null);
        Assertion.wilyAssert(component != null);
        return new BlameStackSnapshot(parent, component);
    }

    public static BlameStackSnapshot getBlameStackSnapshot(String component) {
        return getBlameStackSnapshot(kEmptyBlameStackSnapshot, component);
    }

    /**
     * Public no-argument constructor required for externalization; the state
     * is filled in by readExternal.
     */
    public BlameStackSnapshot() {}

    /**
     * The count and hash are computed once here from the parent's cached values, so building a
     * node costs O(1) rather than a walk of the chain.
     */
    private BlameStackSnapshot(BlameStackSnapshot parent, String component) {
        fParent = parent;
        fComponent = component;
        fComponentCount = calculateComponentCount();
        fHashCode = calculateHashCode();
    }

    private int calculateComponentCount() {
        // The count of a node is its parent's count plus one. For example, empty -> "A" -> "B"
        // gives B a count of 2.
        return (fParent == null) ? 0 : fParent.getComponentCount() + 1;
    }

    public BlameStackSnapshot getParent() {
        return fParent;
    }

    public String getLastComponent() {
        return fComponent;
    }

    public int getComponentCount() {
        return fComponentCount;
    }

    /**
     * Index 0 is the oldest component, the one just above the empty root. Index count-1 is this
     * node's own component.
     */
    public String getComponent(int i) {
        if (i < 0 || i >= fComponentCount) {
	        throw new IndexOutOfBoundsException("Index " + i + " is outside the range [0," + fComponentCount + ")");
        }
        return internalGetComponent(i);
    }

    /**
     * Walks toward the root until it reaches the node whose depth matches i. The cost is O(depth).
     */
    private String internalGetComponent(int i) {
        if (i == fComponentCount - 1) {
            return fComponent;
        } else {
            return fParent.internalGetComponent(i);
        }
    }

    public boolean equals(Object obj) {
        // The class is looked up once and cached. Exact class equality excludes subclasses.
        if (obj != null && obj.getClass() ==
                (blameStackSnapshotClass != null
                ? blameStackSnapshotClass
                : (blameStackSnapshotClass = loadClass("com.dorratra.introscope.stat.blame.BlameStackSnapshot")))) {
            return equals((BlameStackSnapshot)obj);
        }
        return false;
    }

    public boolean equals(BlameStackSnapshot other) {
        if (other == null) {
            return false;
        }
        // Every node with a null parent is treated as equal to every other one, whatever its
        // component. Otherwise the component and the whole parent chain must both match.
        if (fParent == null) {
            return other.fParent == null;
        } else {
            return fComponent.equals(other.fComponent) && fParent.equals(other.fParent);
        }
    }

    private int calculateHashCode() {
        int hashCode = 17;
        // The parent's hashCode is its own cached value, so this hash covers the whole chain
        // without walking it.
        hashCode = HashCodeUtils.accumulateHashCode(hashCode, fComponent == null ? 0 : fComponent.hashCode());
        hashCode = HashCodeUtils.accumulateHashCode(hashCode, fParent == null ? 0 : fParent.hashCode());
        return hashCode;
    }

    public int hashCode() {
        return fHashCode;
    }

    /**
     * Appends from the root outward. Every component except the last is followed by '|'. For
     * example, A then B gives "A|B", and toString shows "[A|B]".
     */
    private void addComponents(StringBuffer buf, boolean needSlash) {
        if (fParent != null) {
            fParent.addComponents(buf, true);
            buf.append(fComponent);
            if (needSlash) {
                buf.append("|");
            }
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        addComponents(buf, false);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Writes the Parent Object and LastComponent
     * @param oo ObjectOutput
     */
    public final void writeExternal(ObjectOutput oo) throws IOException {
        // Only the parent and component are written. The transient count and hash are rebuilt on
        // read.
        oo.writeObject(fParent);
        oo.writeObject(fComponent);
    }

    /**
     * Reads the fParent and the fComponent, then calculates the ComponentCount and
     * the HashCode
     * @param oi ObjectInput
     */
    public final void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        fParent = (BlameStackSnapshot)oi.readObject();
        fComponent = (String)oi.readObject();
        // The parent has already been fully read, so its count and hash are valid at this point.
        fComponentCount = calculateComponentCount();
        fHashCode = calculateHashCode();
    }


    private String fComponent;

    /**
     * Transient: this is recomputed on deserialization, not stored.
     */
    private transient int fHashCode;

    private BlameStackSnapshot fParent;

    private transient int fComponentCount;



static private Class blameStackSnapshotClass;

/**
 * A ClassNotFoundException is rethrown as a NoClassDefFoundError with the original exception kept
 * as its cause.
 */
static private Class loadClass(String className){
  try {
    try {
      Class clas = Class.forName(className);
      return clas;
    } catch (NoClassDefFoundError x) {
      throw x;
    } catch (ClassNotFoundException x) {
      throw (NoClassDefFoundError) (new NoClassDefFoundError( )).initCause(x);
    }
  } catch (NoClassDefFoundError x) {
    throw x;
  }
}


}
