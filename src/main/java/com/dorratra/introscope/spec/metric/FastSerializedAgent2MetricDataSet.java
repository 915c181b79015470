/*
 * Serializes an array of agent metric bindings by hand: a count, or -1 for a null array, then for
 * each binding its metric object, its timesliced value's own externalized fields and its frequency
 * period as an int. No class tag is written for the value; on reading, the value class is chosen
 * from the metric's attribute type. toArray hands back the array as held.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class FastSerializedAgent2MetricDataSet implements Externalizable, ICompressedTimesliceData {

    private static final long serialVersionUID = 4730770199924624043L;

    private AgentMetricData[] fBindings;
    
    public FastSerializedAgent2MetricDataSet( AgentMetricData[] bindings ) {
        this.fBindings = bindings;
    }

    /**
     * Public no-argument constructor that Java serialization needs to create the object before
     * calling readExternal.
     */
    public FastSerializedAgent2MetricDataSet() {
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        fBindings = readData( in );
    }

    private AgentMetricData[] readData( ObjectInput in ) throws IOException, ClassNotFoundException {
        AgentMetricData[] data = null;
        int length = in.readInt();
        
        // Any negative count gives null and zero gives an empty array, matching writeData's -1 for
        // a null array.
        if( length > -1 ) {
            List list = new ArrayList();
            for( int iter = 0; iter < length; iter++ ) {
                list.add( readPartialData( in ) );
            }
            data = (AgentMetricData[])list.toArray( new AgentMetricData[list.size()] );
        }
        return data;
    }
    
    private AgentMetricData readPartialData( ObjectInput in ) throws IOException, ClassNotFoundException {
        AgentMetric metric = (AgentMetric)in.readObject();

        int typeCookie = metric.getAttributeType();
        ATimeslicedValue value = null;
        // Integer and long attribute types get their own slice classes and every other type is
        // read as a string slice, so each written value's class must match its metric's attribute
        // type for the stream to line up.
        if( TypeInquisitor.isInteger( typeCookie ) ) {
            value = new IntegerTimeslicedValue();
            
        } else if( TypeInquisitor.isLong( typeCookie ) ) {
            value = new LongTimeslicedValue();
            
        } else {
            value = new StringTimeslicedValue();
        }
        
        value.readExternal( in );
        // The period is read after the value, as writePartialData writes it, and comes back
        // through Frequency.getFrequencyInMillis, which returns the cached instance for that
        // period.
        return new AgentMetricData( metric, Frequency.getFrequencyInMillis( in.readInt() ), value );
    }
    
    private void writePartialData( ObjectOutput out, AgentMetricData data ) throws IOException {
        out.writeObject( data.getAgentMetric() );
        data.getTimeslicedValue().writeExternal( out );
        // The period is cast to int; periods obtained through Frequency's factory methods are
        // clamped to fit in an int.
        out.writeInt( (int)data.getFrequency().getPeriodInMilliseconds() );
    }
    
    private void writeData( ObjectOutput out, AgentMetricData[] data ) throws IOException {
        if( data == null ) {
            out.writeInt( -1 );
        } else {
            out.writeInt( data.length );
            for( int iter = 0; iter < data.length; iter++ ) {
                writePartialData( out, data[iter] );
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
