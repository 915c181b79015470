/*
 * Passes a transaction tree when any node's resource equals the configured resource string,
 * searching depth-first through sub-nodes and stopping at the first match. shouldCollect accepts
 * every parameter map and isHeadFilter reports false, so the whole decision rests on the full
 * tree. The resource string is the only state and is serialized as one UTF string.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class EqualResourceTraceFilter extends ATransactionTraceFilter implements Externalizable {
    private String fResource;

    /**
     * Used by Externalizable deserialization; fResource stays null until readExternal runs.
     */
    public EqualResourceTraceFilter() {
    }

    public EqualResourceTraceFilter(String resource) {
        fResource = resource;
    }

    public int ITransactionTraceFilter_getFilterType() {
        return KTransactionTraceConstants.kResourceFilterType;
    }

    /**
     * Calls equals on the node's resource, so each visited node's resource must be non-null.
     * Recursion depth grows with tree depth.
     */
    public boolean ITransactionTraceFilter_passesFilterIEv(IEventDataNode root) {
        if (root.getResource().equals(fResource))
            return true;
        int count = root.getSubNodeCount();
        for (int i = 0; i < count; i++) {
            boolean result = ITransactionTraceFilter_passesFilterIEv(root.getSubNode(i));
            if (result)
                return result;
        }
        return false;
    }

    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        // The TransactionComponentData root is passed as an IEventDataNode, so the same recursive
        // search covers it.
        return ITransactionTraceFilter_passesFilterIEv(root);
    }

    public boolean shouldCollect(Map parameters) {
        return true;
    }

    public boolean isHeadFilter() {
        return false;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        return "Unimplemented";
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        return "Unimplemented";
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
        out.writeUTF(fResource);
    }

    private void readInternal(DataInput in) throws IOException {
        fResource = in.readUTF();
    }

    /**
     * Uses the same format as ITransactionTraceFilter_write, one writeUTF that readInternal's
     * readUTF reads back.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        ITransactionTraceFilter_write(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readInternal(in);
    }

    public int hashCode() {
        return fResource.hashCode();
    }

    /**
     * Equal when the resource strings are equal; hashCode uses the same field, so equal filters
     * hash alike.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o != null && (o instanceof EqualResourceTraceFilter)) {
            EqualResourceTraceFilter f = (EqualResourceTraceFilter) o;
            return f.fResource.equals(fResource);
        }
        return false;
    }
}
