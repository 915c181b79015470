/*
 * Bundles one agent metric, its frequency and a timesliced value into a single record that can be
 * compared, hashed and externalized. Name queries such as the URL, attribute name, attribute type
 * and segments are forwarded to the held agent metric. The value is exposed both through the
 * IMetricDataValue interface and as its concrete ATimeslicedValue type.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Binds a timesliced metric value to an agent metric and its frequency.
 */
public final class AgentMetricData implements Externalizable
{
	private static final long serialVersionUID = 875223861582088498L;
	/**
	 * Shared empty array, so callers can return no bindings without allocating a new array each
	 * time.
	 */
	public static final AgentMetricData[] kZeroLengthESETimeslicedBindingArray =
			new AgentMetricData[0];

	private AgentMetric fAgentMetric;
	private Frequency fFrequency;
	private ATimeslicedValue fTimeslicedValue;

	public AgentMetricData() {
	}
	
	public AgentMetricData(AgentMetric attribute, Frequency frequency, IMetricDataValue value)
	{
		fAgentMetric = attribute;
		fFrequency = frequency;
		// The cast throws ClassCastException when the value is an IMetricDataValue that is not an
		// ATimeslicedValue.
		fTimeslicedValue = (ATimeslicedValue) value;
	}

	public AgentMetricData( AgentMetricData toClone ) {
		// Shallow copy: the new record shares the same metric, frequency and value objects as the
		// original.
		this( toClone.fAgentMetric, toClone.fFrequency, toClone.fTimeslicedValue );
	}
	
	public AgentMetric getAgentMetric()
	{
		return fAgentMetric;
	}

	public AgentMetricPrefix getAgentMetricPrefix() {
		return getAgentMetric().getAgentMetricPrefix();
	}
	
	public Frequency getFrequency()
	{
		return fFrequency;
	}

	/**
	 * Returns the datum for this agent metric as an IMetricDataValue.
	 * 
	 * @return - the timeslice bound value for this agent metric.
	 */
	public IMetricDataValue getDataValue()
	{
		return fTimeslicedValue;
	}

	public ATimeslicedValue getTimeslicedValue()
	{
		return fTimeslicedValue;
	}

	public String getBindingURL()
	{
		return fAgentMetric.getAttributeURL();
	}

	public String getAttributeName()
	{
		return fAgentMetric.getAttributeName();
	}

	public int getAttributeType()
	{
		return fAgentMetric.getAttributeType();
	}

	public String getSegment( int segmentN )
	{
		return fAgentMetric.getSegment( segmentN );
	}

	public int hashCode()
	{
		// Frequency is left out of the hash. This stays consistent with equals, because equal
		// records share a metric and a value and so hash alike.
		return fAgentMetric.hashCode() ^ fTimeslicedValue.hashCode();
	}

	public boolean equals(Object o)
	{
		if( !(o instanceof AgentMetricData) )
			return false;
		AgentMetricData castTarget = (AgentMetricData) o;
		return fAgentMetric.equals( castTarget.fAgentMetric ) &&
			fFrequency.equals( castTarget.fFrequency ) &&
				fTimeslicedValue.equals( castTarget.fTimeslicedValue );
	}

	public String toString()
	{
		return getAgentMetric().toString() + "  " + getDataValue().toString();
	}

	//
	// Externalizable support:
	//
	
	public final void writeExternal(ObjectOutput out) throws IOException
	{
		// The three fields are written in this order, and readExternal must read them back in the
		// same order.
		out.writeObject( fAgentMetric );
		out.writeObject( fFrequency );
		out.writeObject( fTimeslicedValue );
	}

	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		fAgentMetric = (AgentMetric)in.readObject();
		fFrequency = (Frequency)in.readObject();
		fTimeslicedValue = (ATimeslicedValue)in.readObject();
	}

}
