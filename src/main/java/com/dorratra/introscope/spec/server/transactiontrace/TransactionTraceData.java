package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataHeader;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A transaction trace: the agent it was collected from and the tree of component data.
 */
public final class TransactionTraceData implements Externalizable, IEventData, IEventDataHeader{
    
    /**
     * Included for serialization.
     */
    private static final long         serialVersionUID = -8804305358554459447L;
    
    /**
     * Name of the agent from which the trace is being sent.
     */
     private AgentName fAgent;
    
    /**
     * The tree of component data.
     */
    private TransactionComponentData fRootComponent;
    
    /**
     * Public constructor to support externalization.
     */
    public TransactionTraceData() {}
    
    /**
     * Constructor asserting defined fAgent and setting fRootComponent.<p>
     * 
     * @param agent the name of the agent the trace was collected from
     * @param rootComponent the root of the component tree
     */
    public TransactionTraceData( AgentName agent, TransactionComponentData rootComponent ) {
    	// The agent must be set; the root component is stored as given and not checked here.
    	Assertion.wilyAssert( agent != null );
        fAgent = agent;
        fRootComponent = rootComponent;
    }

    /**
     * Returns the name of the agent from which the trace was collected.
     *
     * @return name of the agent under which the trace was collected
     */
    public AgentName getAgent() {
        return fAgent;
    }
    
    /**
     * Sets the agent name.
     * 
     * @param agent the AgentName to set
     */
    public void setAgent( AgentName agent ) {
        Assertion.wilyAssert( agent != null );
        fAgent = agent;
    }

    /**
     * Returns the name of the agent that actually executed the transaction. For browser response time
     * traces this is a virtual agent built from the IP and IP group parameters of the root component.
     */
    public AgentName getRepresentedAgent() {
        if ( isBrowserResponseTime() ) {
            String host = fRootComponent.getParameterValue( "IP" );
            // IP Group is non-null here because isBrowserResponseTime checked it. Example:
            // "Region|Office" becomes process "Office"; with no '|' lastIndexOf returns -1 and the
            // whole value is kept.
            String process = fRootComponent.getParameterValue( "IP Group" );

            // keep only the last segment of the IP group
            process = process.substring( process.lastIndexOf( '|' ) + 1 );

            // If the virtual name cannot be built, the method falls back to the collecting agent.
            try {
                return AgentName.getAgentName( "*Superdomain*", host, process,
                    "Web Browser" );
            } catch ( BadlyFormedNameException e ) {
                // fall through
            }
        }
        
        return fAgent;
    }
    
    /**
     * Returns the root component of the trace.
     *
     * @return the root component
     */
    public TransactionComponentData getRootComponent() {
        return fRootComponent;
    }

    /**
     * The root component also serves as the event data node, so both views share one tree.
     */
    public IEventDataNode getRootDataNode() {
        return fRootComponent;
    }

    /**
     * Returns the description of the root component, that is, the top-level node of the transaction trace tree.
     *
     * @return the description of the root component
     */
    public String getDescription() {
        return getRootComponent().getDescription();
    }
    
    /**
     * Collects the correlation keys of the trace.
     *
     * @return an immutable set of correlation keys
     */
    public Set getCorrelationKeys() {
        // A new set on every call; callers get a read-only view and cannot change the trace
        // through it.
        Set keys = new HashSet();
        getRootComponent().addCorrelationKeys( keys );
        return Collections.unmodifiableSet( keys );
    }

    /**
     * Returns itself as an {@link IEventDataHeader}.  This method is required because this object implements both
     * {@link IEventData} and {@link IEventDataHeader}.
     *
     * @return itself as an IEventDataHeader
     */
    public IEventDataHeader getHeader() {
        return this;
    }
    
    /**
     * Provides the event ID.
     *
     * @return the trace identifier of the root element, or null if none is assigned
     */
    public String getEventID() {
        return getRootComponent().getParameterValue( "Trace ID" );
    }
    
    /**
     * Writes with an ObjectOutput interface.
     *
     * @param out an ObjectOutput stream to which data is to be written
     * @throws IOException
     */
    public void writeExternal( ObjectOutput out ) throws IOException {
        // readExternal must read in this same order: agent first, then the root component.
        out.writeObject( fAgent );
        out.writeObject( fRootComponent );
    }

    /**
     *
     * @param in an ObjectInput stream from which data is to be read
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        fAgent = (AgentName) in.readObject();
        fRootComponent = (TransactionComponentData)in.readObject();
    }
    
    /** 
     * Two traces are equal when their agents and root components are equal.
     */
    public boolean equals( Object o ) {
        if ( !( o instanceof TransactionTraceData ) ) {
            return false;
        }
        TransactionTraceData ttd = (TransactionTraceData) o;
        // Agents are compared first; the root trees are compared only when the agents match.
        if ( ttd.fAgent.equals( fAgent ) ) {
            return fRootComponent.equals( ttd.fRootComponent );
        } else {
            return false;
        }
    }

    /**
     * @return the description of the root component and its start time
     */
    public String toString() {
        return new StringBuffer().append( fRootComponent.getDescription() ).
            append( " at " ).append( new Date(  fRootComponent.getStartTime() ) ).toString();
    }

    /**
     * Provides a hash code combining the agent and the root component.
     */
    public int hashCode() {
    	// Both fields are asserted, so an instance from the no-arg constructor must be read before
    	// it is hashed.
    	Assertion.wilyAssert( fAgent != null );
    	Assertion.wilyAssert( fRootComponent != null );
    	return fAgent.hashCode() ^ fRootComponent.hashCode();
    }
    
    /**
     * Returns true if the root component has an IP group parameter.
     *
     * @return true if this is a browser response time trace
     */
    public boolean isBrowserResponseTime() {
        // Only the presence of the parameter counts, whatever its value.
        return getRootComponent().getParameterValue( "IP Group" ) != null;
    }
    
    /**
     * Returns the trace type parameter of the root component.
     *  
     * @return the trace type
     */
    public String getEventType() {
        return getRootComponent().getParameterValue( "Trace Type" );
    }
    
    /**
     * Returns the time that this transaction trace was started. 
     *
     * @return the time this transaction trace was started
     */
    public long getStartTime() {
        return getRootComponent().getStartTime();
    }
    
    /**
     * Returns the time zone of the root component.
     *
     * @return the time zone of the root component
     */
    public String getTimeZone() {
        return getRootComponent().getTimeZone();
    }

    /**
     * Returns the time duration of this transaction.
     *
     * @return the time duration of this transaction
     */
    public long getDuration() {
        return getRootComponent().getDuration();
    }

    /**
     * Determines the total result count; if the last entry is a clamp trace ("CL"), its
     * "Total Results" parameter is used instead of the array length.
     *
     * @param data an array of IEventDataHeader
     * @return the total result count
     */
    public static int getClampedTotalResults( IEventDataHeader[] data ) {
        // Only the last entry can be a clamp marker. Example: 50 headers whose last is a CL trace
        // with Total Results "1200" give 1200, not 50. A missing or non-numeric Total Results
        // makes parseInt throw NumberFormatException.
        int totalResults = data.length;
        if ( data.length > 0 && data[ data.length - 1 ] instanceof TransactionTraceData ) {
            TransactionComponentData clampData = null;

            TransactionTraceData ttd = (TransactionTraceData) data[ data.length - 1 ]; 
            if ( "CL".equalsIgnoreCase(
                ( (TransactionTraceData) data[ data.length - 1 ] ).getRootComponent().getParameterValue(
                    "Trace Type" ) ) ) {
                clampData = ttd.getRootComponent();
                String value = clampData.getParameterValue( "Total Results" );
                totalResults = Integer.parseInt( value );
            }
        }
        return totalResults;
        
    }

    /**
     * Returns the headers without a trailing clamp entry.
     *
     * @param data an array of IEventDataHeaders
     * @return array of event data headers
     */
    public static IEventDataHeader[] getClampedHeaders( IEventDataHeader[] data ) {
        int length = data.length;
        // Tested through getEventType, so any header type can act as a clamp, and only one
        // trailing entry is dropped. Without a clamp the same array is returned, not a copy.
        if ( length > 0 && "CL".equalsIgnoreCase( data[ length - 1 ].getEventType() ) ) {
            length--;
            IEventDataHeader[] dataCopy = new IEventDataHeader[ length ];
            System.arraycopy( data, 0, dataCopy, 0, length );
            return dataCopy;
        }
        return data;
    }
    
    /**
     * Casts an {@code IEventData[]} as a {@code TransactionTraceData[]}.<br>
     *
     * @param data an array of IEventData
     * @return the transactions
     * @throws ClassCastException
     */
    public static TransactionTraceData[] castEventsToTransactions( IEventData[] data )
    throws ClassCastException {
        // System.arraycopy checks each element and throws ArrayStoreException at the first one
        // that is not a TransactionTraceData; null elements copy through.
        TransactionTraceData[] dataCopy = new TransactionTraceData[ data.length ];
        System.arraycopy( data, 0, dataCopy, 0, data.length );
        return dataCopy;
        
    }

    /**
     * Casts an {@code IEventDataHeader[]}  as a {@code TransactionTraceData[]}.<br>
     *
     * @param data an array of IEventDataHeaders
     * @return the transactions
     * @throws ClassCastException
     */
    public static TransactionTraceData[] castEventHeadersToTransactions( IEventDataHeader[] data )
    throws ClassCastException {
        // Same per-element check as castEventsToTransactions.
        TransactionTraceData[] dataCopy = new TransactionTraceData[ data.length ];
        System.arraycopy( data, 0, dataCopy, 0, data.length );
        return dataCopy;
        
    }

    /**
     * Retrieves parameter names from root node.
     */
    public Set getParameterNamesForRootNode() {
        return getRootComponent().getParameterNames();
    }

    /**
     * Retrieves parameter value from root node.
     * 
     * @param name parameter name
     */
    public String getParameterValueFromRootNode( String name ) {
        return getRootComponent().getParameterValue( name );
    }

}
