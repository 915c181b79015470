/*
 * Base for filters built from an array of child filters. It holds the array and derives head-ness,
 * hashing and equality from the children. It serializes them either as one externalized array, or
 * as a count followed by each child written through TransactionFilterDeserializer. Subclasses
 * supply the combining logic in shouldCollect and passesTailFilter. The array is set by the
 * constructor or by readExternal/readInternal, and it must be non-null before any other method
 * runs.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** a filter that is logically composed out of other filters */
public abstract class AFilterListTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter, ITailParameterTransactionTraceFilter {
    /**
     * Child filters in their given order; subclasses iterate this array directly.
     */
    protected ITransactionTraceFilter[] fFilters;

    public AFilterListTransactionTraceFilter(){
        //only for deserialization
    }
    public AFilterListTransactionTraceFilter(ITransactionTraceFilter[] filters){
        this();
        Assertion.wilyAssert(false);
        fFilters = filters;
    }

    /**
     * Returns the live array, not a copy; ATransactionTraceFilter uses it to collect the
     * children's filter types.
     */
    public ITransactionTraceFilter[] getContainedTransactionFilters() {
        return fFilters;
    }
    
    abstract public boolean shouldCollect(Map parameters);
    abstract public boolean passesTailFilter(TransactionComponentData root);

    /**
     * True as soon as one tail child (not a head filter) lacks
     * ITailParameterTransactionTraceFilter. Head children are ignored, and an empty list gives
     * false.
     */
    public boolean hasCustomLegacyTailFilter() {
        boolean result = false;
        for (int i = 0; i < fFilters.length; i++) {
            if ( !fFilters[i].isHeadFilter() && !(fFilters[i] instanceof ITailParameterTransactionTraceFilter)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * XOR of the child hashes, so the result does not depend on child order, in step with equals
     * below.
     */
    public int hashCode() {
        int hashCode = 0;
        for (int i = 0; i < fFilters.length; i++) {
            hashCode ^= fFilters[i].hashCode();
        }
        return hashCode;
    }
    
    /**
     * Order-insensitive: the lengths must match and every child of the other list must be in this
     * list's set. A list filter of a different subclass still compares equal unless that subclass
     * checks its own type, as AndTransactionTraceFilter does.
     */
    public boolean equals(Object obj) {
        if (obj instanceof AFilterListTransactionTraceFilter)
        {
            AFilterListTransactionTraceFilter filter = (AFilterListTransactionTraceFilter)obj;
            if (fFilters.length != filter.fFilters.length) {
                return false;
            }
            else {
                HashSet set = new HashSet(Arrays.asList(fFilters));
                return set.containsAll(Arrays.asList(filter.fFilters));
            }
        }
        else {
            return false;
        }
    }
    
    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
        writeInternal(out);
    }

    final public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fFilters);
    }

    final public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fFilters = (ITransactionTraceFilter[]) in.readObject();
    }
    
    /**
     * Compact format: the child count, then each child through TransactionFilterDeserializer;
     * readInternal reads it back in the same order.
     */
    public void writeInternal(DataOutput out) throws IOException {
        out.writeInt(fFilters.length);
        for (int i = 0; i < fFilters.length; i++) {
            TransactionFilterDeserializer.writeFilter(out, fFilters[i]);
        }
    }

    protected void readInternal(DataInput in) throws IOException, ClassNotFoundException {
        int count = in.readInt();
        // A negative count from a corrupt stream is rejected before the array is allocated.
        if (count < 0) {
            throw new IOException("Invalid filter count: " + count);
        }
        fFilters = new ITransactionTraceFilter[count];
        for (int i = 0; i < fFilters.length; i++) {
            try {
                fFilters[i] = TransactionFilterDeserializer.readFilter(in);
            } catch (TransactionTraceException e) {
                // Reader failures are rethrown as an IOException carrying only the original's
                // text, so callers see a single exception type.
                IOException ex = new IOException(e.toString());
                throw ex;
            }
        }
    }

    public String toString() {
        return super.toString();
    }
    
    /**
     * A list is a head filter only if every child is; an empty list counts as a head filter.
     */
    public final boolean isHeadFilter() {
        for (int i = 0; i < fFilters.length; i++) {
            if ( !fFilters[i].isHeadFilter()) {
                return false;
            }
        }
        return true;
    }

}
