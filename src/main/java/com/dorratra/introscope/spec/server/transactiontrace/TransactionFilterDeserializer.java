package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.FormattedLocalizableMessage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

/**
 * Static methods to serialize filters.<p>
 */
public final class TransactionFilterDeserializer {

    /**
     * writes filters to a {@code DataOutput} output stream.
     */
    public static void writeFilter( DataOutput output, ITransactionTraceFilter filter ) throws IOException {
        if ( filter.ITransactionTraceFilter_getFilterType() == 1 ||
             filter.ITransactionTraceFilter_getFilterType() == 3 ||
             filter.ITransactionTraceFilter_getFilterType() == 5 ||
             filter.ITransactionTraceFilter_getFilterType() == 2 ||
             filter.ITransactionTraceFilter_getFilterType() == 6 ||
             filter.ITransactionTraceFilter_getFilterType() == 4 ) {
            output.writeInt( filter.ITransactionTraceFilter_getFilterType() );
            filter.ITransactionTraceFilter_write( output );
        } else {
            if ( !( output instanceof ObjectOutput ) ) {
                throw new IOException(
                    MessageFormat.format( "The filter {0} is not supported", filter.toString() ) );
            }
            output.writeInt( filter.ITransactionTraceFilter_getFilterType() );
            ( (ObjectOutput) output ).writeObject( filter );
        }
    }

    /**
     * reads filters from a {@code DataInput} input stream.
     */
    public static ITransactionTraceFilter readFilter( DataInput input ) throws IOException,
            TransactionTraceException, ClassNotFoundException {
        ITransactionTraceFilter filter = null;
        int filterType = input.readInt();
        switch ( filterType ) {
            case 1:
                filter = ThresholdTransactionTraceFilter.read( input );
                break;
            case 2:
                filter = ParameterValueTransactionTraceFilter.read( input );
                break;
            case 3:
                filter = AndTransactionTraceFilter.read( input );
                break;
            case 4:
                filter = AgentSideErrorTransactionTraceFilter.read( input );
                break;
            case 5:
                filter = OrTransactionTraceFilter.read( input );
                break;
            case 6:
                filter = NotTransactionTraceFilter.read( input );
                break;
            default:
                if ( input instanceof ObjectInput ) {
                    filter = (ITransactionTraceFilter) ( (ObjectInput) input ).readObject();
                } else {
                    throw new TransactionTraceException( 
                            new FormattedLocalizableMessage( "Agent_JIP_Protocol_Unknown_Transaction_Trace_Filter_Type", 
                                    String.valueOf( filterType ) ) );
                         
                }
        }
        return filter;
    }

}
