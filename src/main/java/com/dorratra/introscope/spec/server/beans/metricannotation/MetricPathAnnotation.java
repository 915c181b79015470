/*
 * Pairs a metric path prefix with an annotation map as one value object that can be written out
 * and rebuilt through the constructor-based externalization interface. writeExternal writes the
 * path and then the map, and the ObjectInput constructor reads them back in that same order, so
 * the two must change together. Equality looks at both parts, while the hash uses only the path.
 */
package com.dorratra.introscope.spec.server.beans.metricannotation;

import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class MetricPathAnnotation implements IConstructorExternalizable {
    private final MetricPrefix fESEFullPath;
    private final Map fAnnotation;

    public MetricPathAnnotation(ObjectInput in) throws ClassNotFoundException, IOException {
        // The casts and the read order must mirror writeExternal: path first, then map.
        this((MetricPrefix)in.readObject(),(Map)in.readObject());
    }


    public MetricPathAnnotation(MetricPrefix ESEFullPath, Map annotation) {
        fAnnotation = annotation;
        fESEFullPath = ESEFullPath;

    }

    public Map getAnnotation() {
        return fAnnotation;
    }

    public MetricPrefix getESEFullPath() {
        return fESEFullPath;
    }

    public boolean equals(Object obj) {
        if (obj instanceof MetricPathAnnotation) {
            MetricPathAnnotation other = (MetricPathAnnotation)obj;
            // With equal sizes, the other map's entries all being found among this map's entries
            // means both hold the same key-value pairs.
            return other.fESEFullPath.equals(fESEFullPath) && (fAnnotation.size()==other.fAnnotation.size()) && fAnnotation.entrySet().containsAll(other.fAnnotation.entrySet());
        }
        return super.equals(obj);
    }

    public int hashCode() {
        // Hashing on the path alone stays consistent with equals, because equal objects always
        // share a path.
        return fESEFullPath.hashCode();
    }

    public String toString() {
        return fESEFullPath.getFullPathURL();
    }

    /* @see java.io.Externalizable#writeExternal(java.io.ObjectOutput) */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fESEFullPath);
        out.writeObject(fAnnotation);
    }

}
