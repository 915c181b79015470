/*
 * Base filter that reports its filter type codes. These are its own type plus, recursively, every
 * type found in the child filters from getContainedTransactionFilters, which returns an empty
 * array unless a subclass overrides it.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class ATransactionTraceFilter implements ITransactionTraceFilter {
    
    /**
     * Example: an AND of two leaf filters of types 5 and 7 yields {the AND type, 5, 7}; duplicate
     * types collapse in the set.
     */
    public final Set getFilterTypes(){
        Set filterTypes = new HashSet();
        filterTypes.add(new Integer(ITransactionTraceFilter_getFilterType()));
        filterTypes.addAll(getContainedTransactionFilterTypes());
        return filterTypes;
    }

    protected final Set getContainedTransactionFilterTypes(){ 
        ITransactionTraceFilter[] filters = getContainedTransactionFilters();
        // Null or empty child lists share the immutable empty set.
        if (filters == null || filters.length == 0){
            return Collections.EMPTY_SET;
        }
        else {
            Set filterSet = new HashSet();
            for (int i = 0; i < filters.length; i++) {
                filterSet.addAll(filters[i].getFilterTypes());
            }
            return filterSet;
        } 
    } 
    
    public ITransactionTraceFilter[] getContainedTransactionFilters(){
        return new ITransactionTraceFilter[0];
    }
    
    abstract public void writeExternal(ObjectOutput out) throws IOException;
    abstract public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException;
}
