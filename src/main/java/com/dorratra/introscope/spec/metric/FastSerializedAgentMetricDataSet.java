/*
 * Serializes an array of agent metric bindings as a count, or -1 for a null array, followed by
 * each binding's own externalized form. readExternal restores the bindings in the same order, and
 * toArray returns the array as held, which is null if null was written.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * An Externalizable set of agent metric data that serializes its bindings
 * manually.
 */
public class FastSerializedAgentMetricDataSet implements Externalizable, ICompressedTimesliceData {

    private static final long serialVersionUID = -2939470392744967173L;

    private AgentMetricData[] fBindings;
    
    public FastSerializedAgentMetricDataSet( AgentMetricData[] bindings ) {
        this.fBindings = bindings;
    }

    /**
     * Public no-argument constructor required by Java serialization before readExternal fills the
     * array.
     */
    public FastSerializedAgentMetricDataSet() {
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        fBindings = readData( in );
    }

    private AgentMetricData[] readData( ObjectInput in ) throws IOException, ClassNotFoundException {
        AgentMetricData[] data = null;
        int length = in.readInt();
        
        // Any negative count gives null and zero gives an empty array; each element is created
        // empty and then fills itself from the stream.
        if( length > -1 ) {
            List list = new ArrayList();
            for( int iter = 0; iter < length; iter++ ) {
                AgentMetricData item = new AgentMetricData();
                item.readExternal( in );
                list.add( item );
            }
            data = (AgentMetricData[])list.toArray( new AgentMetricData[list.size()] );
        }
        return data;
    }
    
    private void writeData( ObjectOutput out, AgentMetricData[] data ) throws IOException {
        if( data == null ) {
            out.writeInt( -1 );
        } else {
            // The count goes first so readData knows how many elements to read back.
            out.writeInt( data.length );
            for( int iter = 0; iter < data.length; iter++ ) {
                data[iter].writeExternal( out );
            }
        }
    }
    
    public void writeExternal( ObjectOutput out ) throws IOException {
        writeData( out, fBindings );
    }

    public AgentMetricData[] toArray() {
        return fBindings;
    }
}
