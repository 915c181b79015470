package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Every filter must be Externalizable and also writable through ITransactionTraceFilter_write. In
 * the shown implementations both paths produce the same bytes, so a filter read by one path can be
 * written by the other.
 */
public interface ITransactionTraceFilter extends ITransactionSubscriptionFilter,Externalizable 
{

    /**
     * Accessor for this filter's subtype when dealing with composite filters
     *
     * @return the type
     */
    public abstract int ITransactionTraceFilter_getFilterType();

    /**
     * The set of types for a filter, covering composites that combine several.
     */
    Set getFilterTypes();
    
    /**
     * Executes the filter against a candidate transaction trace at the parameter level.
     *
     * @param parameters the actual parameters gathered (perhaps only those of interest for the snapshot are gathered)
     * @return whether this snapshot shall be considered a match of the filter
     */
    public boolean shouldCollect(Map parameters);

    /**
     * True when the filter can decide from head parameters through shouldCollect. False filters
     * accept every head and judge the full tree.
     */
    public boolean isHeadFilter();
    
    /**
     * Accessor for a verbose description of this filter suitable for messages
     *
     * @return the description
     */
    public abstract String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer);

    /**
     * Writes a binary image of this filter to the stream. To support messaging.
     *
     * @param out the stream to dump to
     * @throws IOException in case of serialization error
     */
    void ITransactionTraceFilter_write(DataOutput out) throws IOException;

    /**
     * Accessor for a short description of this filter suitable for filter creation dialog status bar
     *
     * @return the pithy description
     */
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer);
    
    
}
