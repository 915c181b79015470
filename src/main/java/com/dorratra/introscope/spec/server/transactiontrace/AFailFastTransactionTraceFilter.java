/*
 * Adapts any ITransactionTraceFilter to the fail-fast head/final protocol. The head check turns a
 * negative answer into an inconclusive null, and the final check reruns the filter with an empty
 * parameter map. Every other call, including serialization, hashing and descriptions, is passed to
 * the wrapped filter. The wrapped filter is the only per-instance state.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wraps an ITransactionTraceFilter so that it can be used as an
 * IFailFastTransactionTraceFilter.  All other calls are delegated to the
 * wrapped filter.
 * - shouldCollectHead() returns TRUE if the wrapped filter's shouldCollect()
 *   succeeds, and null (inconclusive) otherwise.
 * - shouldCollectFinal() evaluates the wrapped filter with no parameters.
 */
public class AFailFastTransactionTraceFilter implements IFailFastTransactionTraceFilter, ITailParameterTransactionTraceFilter {
    private final ITransactionTraceFilter fFilter;
    /**
     * Shared empty map that stands for "no parameters" when the final decision is made.
     */
    private static Map kEmptyMap = new HashMap(0);

    public AFailFastTransactionTraceFilter(ITransactionTraceFilter filter) {
        fFilter = filter;
    }
    
    public Boolean shouldCollectHead(Map parameters) {
        // A false result is reported as null (inconclusive) instead of FALSE, so a caller such as
        // an AND filter keeps going instead of rejecting early; a true result is returned as TRUE.
        boolean result = fFilter.shouldCollect(parameters);
        if (result == true) {
            return Boolean.TRUE;
        }
        else {
            return null;
        }
    }

    public boolean shouldCollectFinal() {
        // For the final decision the wrapped filter is evaluated against an empty map, not against
        // the parameters seen during the head phase.
        return fFilter.shouldCollect(kEmptyMap);
    }

    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        return fFilter.ITransactionTraceFilter_passesFilter(root);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        fFilter.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fFilter.readExternal(in);
    }

    public int ITransactionTraceFilter_getFilterType() {
        return fFilter.ITransactionTraceFilter_getFilterType();
    }

    public Set getFilterTypes() {
        return fFilter.getFilterTypes();
    }

    public boolean shouldCollect(Map parameters) {
        return fFilter.shouldCollect(parameters);
    }

    public boolean isHeadFilter() {
        return fFilter.isHeadFilter();
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        return fFilter.ITransactionTraceFilter_getLocalizedDescription(localizer);
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
        fFilter.ITransactionTraceFilter_write(out);
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        return fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(localizer);
    }

    public int hashCode() {
        return fFilter.hashCode();
    }

    /**
     * Two wrappers are equal when their wrapped filters are equal. Any other object is compared by
     * the wrapped filter's own equals, which matches hashCode, since that also comes from the
     * wrapped filter.
     */
    public boolean equals(Object obj) {
        if (obj instanceof AFailFastTransactionTraceFilter) {
            AFailFastTransactionTraceFilter key = ((AFailFastTransactionTraceFilter)obj);
            return fFilter.equals(key.fFilter);
        }
        else {
            return fFilter.equals(obj);
        }
    }
    
    /**
     * True exactly when the wrapped filter does not implement
     * ITailParameterTransactionTraceFilter, which is the case where
     * ITailParameterTransactionTraceFilter_passesFilter below cannot be used.
     */
    public boolean hasCustomLegacyTailFilter() {
        boolean result;
        if ( !(fFilter instanceof ITailParameterTransactionTraceFilter)) {
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) {
        // Precondition: hasCustomLegacyTailFilter() is false; otherwise this cast fails with
        // ClassCastException.
        return ((ITailParameterTransactionTraceFilter)fFilter).ITailParameterTransactionTraceFilter_passesFilter(parameters);
    }
}
