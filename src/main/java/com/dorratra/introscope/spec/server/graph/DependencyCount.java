/*
 * Pairs a vertex label with a dependency count, as produced by DependencyCountVisitor, and orders
 * these pairs by count and then by label so they can be sorted into rankings. Equality and hash
 * code use both fields, and serialization writes only the label and the count through custom
 * stream hooks.
 */
package com.dorratra.introscope.spec.server.graph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DependencyCount implements Comparable<DependencyCount>, Serializable {
    private static final long serialVersionUID = -1787770257575776598L;
    private String fLabel = null;
    private int fCount = 0;

    public DependencyCount() {
        //for serialization
    }
    
    public DependencyCount(String label, int count) {
        fLabel = label;
        fCount = count;
    }
    
    /**
     * Lower count sorts first; for equal counts String.compareTo on the labels decides, e.g.
     * ("b",3) sorts after ("a",3) and before ("a",4).
     */
    public int compareTo(DependencyCount obj) {
        if (fCount < obj.fCount)
            return -1;
        else if (fCount > obj.fCount)
            return 1;
        else //sort alpha
            return fLabel.compareTo(obj.fLabel);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DependencyCount other = (DependencyCount) obj;
        if (fCount != other.fCount)
            return false;
        if (fLabel == null) {
            if (other.fLabel != null)
                return false;
        } else if (!fLabel.equals(other.fLabel))
            return false;
        return true;
    }

    public int getCount() {
        return fCount;
    }
    
    public String getLabel() {
        return fLabel;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + fCount;
        result = prime * result + ((fLabel == null) ? 0 : fLabel.hashCode());
        return result;
    }
    
    /**
     * The label is written before the count, and readObject must read them back in that same
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(fLabel);
        out.writeInt(fCount);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        fLabel = (String)in.readObject();
        fCount = in.readInt();
    }
}
