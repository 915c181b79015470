/*
 * Writes and reads transaction trace filters as an int type tag followed by the filter body. Six
 * known types encode their own body through their write and read methods, so a plain DataOutput or
 * DataInput is enough for them; any other type falls back to Java object serialization and needs
 * an ObjectOutput or ObjectInput. writeFilter and readFilter must stay symmetric, because the tag
 * written first is read first and picks the decoder.
 */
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
        // These six tags are the same six handled by the cases in readFilter; adding a type here
        // without a matching case there would leave its output unreadable.
        if ( filter.ITransactionTraceFilter_getFilterType() == KTransactionTraceConstants.kThresholdFilterType ||
             filter.ITransactionTraceFilter_getFilterType() == KTransactionTraceConstants.kAndFilterType ||
             filter.ITransactionTraceFilter_getFilterType() == KTransactionTraceConstants.kOrFilterType ||
             filter.ITransactionTraceFilter_getFilterType() == KTransactionTraceConstants.kParameterValueFilterType ||
             filter.ITransactionTraceFilter_getFilterType() == KTransactionTraceConstants.kNotFilterType ||
             filter.ITransactionTraceFilter_getFilterType() == KTransactionTraceConstants.kErrorFilterType ) {
            output.writeInt( filter.ITransactionTraceFilter_getFilterType() );
            filter.ITransactionTraceFilter_write( output );
        } else {
            // Other types need object serialization, so a plain DataOutput is rejected before
            // anything is written, leaving the stream unchanged.
            if ( !( output instanceof ObjectOutput ) ) {
                throw new IOException(
                    MessageFormat.format( "The filter {0} is not supported", filter.toString() ) );
            }
            // The tag is written even for serialized objects, so readFilter consumes it and lands
            // in its default branch.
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
        // The tag alone selects the decoder, and each decoder reads exactly the body its filter's
        // write method produced.
        switch ( filterType ) {
            case KTransactionTraceConstants.kThresholdFilterType:
                filter = ThresholdTransactionTraceFilter.read( input );
                break;
            case KTransactionTraceConstants.kParameterValueFilterType:
                filter = ParameterValueTransactionTraceFilter.read( input );
                break;
            case KTransactionTraceConstants.kAndFilterType:
                filter = AndTransactionTraceFilter.read( input );
                break;
            case KTransactionTraceConstants.kErrorFilterType:
                filter = AgentSideErrorTransactionTraceFilter.read( input );
                break;
            case KTransactionTraceConstants.kOrFilterType:
                filter = OrTransactionTraceFilter.read( input );
                break;
            case KTransactionTraceConstants.kNotFilterType:
                filter = NotTransactionTraceFilter.read( input );
                break;
            default:
                // An unrecognised tag is taken to be followed by a serialized object, which can
                // only be read from an ObjectInput; the cast throws ClassCastException if that
                // object is not a filter.
                if ( input instanceof ObjectInput ) {
                    filter = (ITransactionTraceFilter) ( (ObjectInput) input ).readObject();
                } else {
                    // On a plain DataInput there is no way to skip an unknown body, so reading
                    // stops with the tag value in the message.
                    throw new TransactionTraceException( 
                            new FormattedLocalizableMessage( "Agent_JIP_Protocol_Unknown_Transaction_Trace_Filter_Type", 
                                    String.valueOf( filterType ) ) );
                         
                }
        }
        return filter;
    }

}
