/*
 * Singleton comparator that orders Metric objects by the natural String order of their full metric
 * URLs from getMetricUrl.
 */
package com.dorratra.introscope.spec.metric;

import java.util.Comparator;

/**
 * A comparator between two metrics.
 * 
 */
public final class MetricComparator implements Comparator
{
	private static final MetricComparator sComparator = new MetricComparator();

	public static MetricComparator getComparator()
	{
		return sComparator;
	}
	private MetricComparator()
	{}
	public int compare(Object o1, Object o2)
	{
		// Arguments that are not Metric objects fail here with ClassCastException.
		Metric metric1 = (Metric) o1;
		Metric metric2 = (Metric) o2;

		String name1 = metric1.getMetricUrl();
		String name2 = metric2.getMetricUrl();
		return name1.compareTo(name2);
	}
	public boolean equals(Object obj)
	{
		return obj instanceof MetricComparator;
	}
	public int hashCode()
	{
		return 17;
	}
}
