package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class to bind a metric to their associated metric data.
 * 
 * 
 */
public final class MetricData implements IConstructorExternalizable
{
	/**
	 * Reads fields in the order writeExternal writes them: metric, frequency, value.
	 */
	public MetricData(ObjectInput in) throws ClassNotFoundException, IOException
	{
		fMetric = (Metric) in.readObject();
		fFrequency = (Frequency) in.readObject();
		fMetricData = (IMetricDataValue) in.readObject();
	}
	public MetricData(Metric metric, Frequency frequency, IMetricDataValue valueToBind)
	{
		fMetric = metric;
		fFrequency = frequency;
		fMetricData = valueToBind;
	}
	/**
	 * Returns the managed agent name for this metric.
	 */
	public AgentName getAgentName()
	{
		return fMetric.getAgentName();
	}

	/**
	 * Returns the attribute name for this metric.
	 */
	public AgentMetric getAgentMetric()
	{
		return fMetric.getAgentMetric();
	}

	/**
	 * Returns the frequency of this metric's normal updates.
	 */
	public Frequency getFrequency()
	{
		return fFrequency;
	}

	/**
	 * Sets the frequency of this metric's normal updates.
	 * @param freq the frequency to pass this data to listeners with
	 */
	public void setFrequency(Frequency freq)
	{
		fFrequency = freq;
	}

	/**
	 * Returns the actual metric data bound to this attribute.
	 */
	public IMetricDataValue getDataValue()
	{
		return fMetricData;
	}

	/**
	 * Return the timesliced value of this metric data
	 */
	public ATimeslicedValue getTimeslicedValue()
	{
		// Only valid when the bound value is an ATimeslicedValue; otherwise the cast throws
		// ClassCastException.
		return (ATimeslicedValue) fMetricData;
	}

	public Metric getMetric()
	{
		return fMetric;
	}

	/**
	 * Returns the full URL of the current binding.  
	 */
	public String getFullBindingURL()
	{
		return fMetric.getMetricUrl();
	}

	public String toString()
	{
		return getFullBindingURL();
	}

	public int hashCode()
	{
		// Frequency is left out of the hash because it can change through setFrequency while
		// equals still compares it.
		return fMetric.hashCode() ^ fMetricData.hashCode();
	}

	/**
	 * Shallow comparison of two MetricData objects.
	 *
	 * @return true if the fields are equal, false otherwise
	 */
	public boolean equals(Object o)
	{
		if (o == this)
			{
				return true;
			}
		else if (!(o instanceof MetricData))
			{
				return false;
			}

		MetricData castTarget = (MetricData) o;
		// All three fields must be non-null, or equals throws NullPointerException.
		return (fMetric.equals(castTarget.fMetric) && fMetricData.equals(castTarget.fMetricData) && fFrequency.equals(castTarget.fFrequency));
	}
	public final void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fMetric);
		out.writeObject(fFrequency);
		out.writeObject(fMetricData);
	}

	private final Metric fMetric;
	private final IMetricDataValue fMetricData;
	/**
	 * Not final, unlike the other fields, since setFrequency may replace it after construction.
	 */
	private Frequency fFrequency;

	public static final MetricData kEmptyArray[] = new MetricData[0];
	private static final long serialVersionUID = 8527879290877941492L;

}
