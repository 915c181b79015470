package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Defines a filter that passes transaction traces whose trace type is one of a given set of types.
 */
public class TransactionTypesTraceFilter extends 
ATransactionTraceFilter {

    /**
     * Included for serialization.
     */
    private static final long serialVersionUID = 1708849648374819947L;

    /**
     * A set of strings, where each string value represents an accepted Transaction Trace Type.
     */
    private Set fTypes;

    /**
     * Public constructor to support externalization.
     */
    public TransactionTypesTraceFilter() {}

    /**
     * Constructor taking the accepted trace types.
     *
     * @param types the accepted trace types
     */
    public TransactionTypesTraceFilter( String[] types ) {
        // Duplicate types collapse into one entry; a null array throws NullPointerException from
        // Arrays.asList.
        fTypes = new HashSet( Arrays.asList( types ) );
    }
    
    /**
     * Returns the filter type.
     *
     */
    public int ITransactionTraceFilter_getFilterType() {
        return KTransactionTraceConstants.kTypeFilterType;
    }
    
    /**
     * What is permitted to pass through the filter.
     *
     * @param root a tree structure containing transaction trace component data
     * @return true if the root node of the transaction trace contains one of the targeted transaction types, false otherwise
     */
    public boolean ITransactionTraceFilter_passesFilter( TransactionComponentData root ) {
        // Must apply the same default as shouldCollect, so a set without "Normal" rejects untyped
        // traces on both paths.
        String type = root.getParameterValue( "Trace Type" );

        // a missing trace type is treated as "Normal"
        type = ( type == null ) ? "Normal" : type;
        
        return fTypes.contains( type );
        
    }

    /**
     * Decides from the trace parameters whether a trace should be collected.
     *
     * @param parameters the trace parameters
     * @return true if the filter accepts the transaction trace and false otherwise
     */
    public boolean shouldCollect( Map parameters ) {
        // Same rule as ITransactionTraceFilter_passesFilter, applied to a parameter map instead of
        // a component.
        String type = (String) parameters.get( "Trace Type" );
        
        
        // a missing trace type is treated as "Normal"
        type = ( type == null ) ? "Normal" : type;
        
        return fTypes.contains( type );
    }
 
    /**
     * @return always true
     */
    public boolean isHeadFilter() {
        return true;
    }
    
    /**
     * Returns a description of how this filter filters.
     *
     * @return a localized description of this filter
     */
    public String ITransactionTraceFilter_getLocalizedDescription( IStringLocalizer localizer ) {
        return localizer.IStringLocalizer_getFormattedLocalizedString( "Transaction_Trace_Trace_Types_Filter_Description_Message", 
                                                         fTypes.toString() );
    }

    /**
     * Returns the status bar message for this filter.
     *
     * @return the localized status bar text as a String
     */
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer ) {
        return localizer.IStringLocalizer_getFormattedLocalizedString( "Transaction_Trace_Trace_Types_Filter_Status_Bar_Text_Message",
                                                         fTypes.toString() );
    }
    
    /**
     * @param out an object implementing the {@code DataOutput} interface 
     * @throws IOException defines an I/O execution error
     */
    public void ITransactionTraceFilter_write( DataOutput out ) throws IOException {
        // Format: an int count, then each type in modified UTF-8. HashSet order is unspecified, so
        // equal filters may write different bytes but read back as equal sets.
        out.writeInt( fTypes.size() );
        Iterator iter = fTypes.iterator();
        while ( iter.hasNext() ) {
            out.writeUTF( (String) iter.next() );
        }
    }
    
    /**
     * @param in object implementing the {@code DataInput} interface
     * @throws IOException defines an I/O execution error
     */
    private void readInternal( DataInput in ) throws IOException {
        // A count of zero or less leaves an empty set, which passes no trace.
        int count = in.readInt();
        fTypes = new HashSet();
        for ( int i = 0; i < count; i++ ) {
            fTypes.add( in.readUTF() );
        }
    }
    
    /**
     * @param out defines an ObjectOutput to which objects can be written
     * @throws IOException
     */
    public void writeExternal( ObjectOutput out ) throws IOException {
        // Externalization reuses the DataOutput format, so readExternal must stay in step with
        // ITransactionTraceFilter_write.
        ITransactionTraceFilter_write( out );
    }
    
    /**
     * @param in defines an ObjectInput from which objects can be read
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        readInternal( in );
    }
    
    /**
     * Combines the hash codes of the accepted types.
     */
    public int hashCode() {
        // XOR does not depend on iteration order, which keeps the hash consistent with set
        // equality; an empty set hashes to 0.
        int hashCode = 0;
        Iterator i = fTypes.iterator();
        while ( i.hasNext() ) {
            hashCode ^= i.next().hashCode();
        }
        return hashCode;
    }

    /** 
     * Two filters are equal when they accept the same set of types.
     */
    public boolean equals( Object o ) {
        if ( o == this ) {
            return true;
        }
        
        if ( o != null && o instanceof TransactionTypesTraceFilter ) {
            TransactionTypesTraceFilter t = (TransactionTypesTraceFilter)o;
            // Equal size plus containment means the two sets hold exactly the same types.
            if ( t.fTypes.size() == fTypes.size() ) {
                return fTypes.containsAll( t.fTypes );
            }
        }
        return false;
    }
    
}
