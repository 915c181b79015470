/*
 * Writes collected values to standard output as single-line XML records. The reportMetric
 * overloads each emit one metric element per value, and reportChange emits one changeData element
 * holding several resource name/value pairs. The two reportMetric overloads build the same
 * pipe-separated path and differ only in how many levels it has. Every method is static and
 * synchronized on the class, so lines written by concurrent worker threads do not interleave.
 */
package com.dorratra.snmpcollector;

import com.dorratra.org.apache.log4j.Logger;

import java.util.Date;

public class IntroscopeDataReporter {
	
	private static final String kLogModule = "SNMPCollector-IntroscopeDataReporter";
	
	public static synchronized void reportMetric(String rootNode, String host, String reportTableMetricAs, String identifier, String reportMetricAs, String val, String reportMetricTypeAs) {
		//modify metric naming as per introscope reports
		String metric = rootNode + "|" + host + "|" + reportTableMetricAs + "|" + identifier + "|" + reportMetricAs;
		
		// The last pipe becomes a colon, so "R|h1|T|eth0|In" turns into "R|h1|T|eth0:In" and the
		// final segment reads as the metric name under its path.
		if (metric.lastIndexOf("|") > 0)
			metric = metric.substring(0, metric.lastIndexOf("|")) + ":" + metric.substring(metric.lastIndexOf("|")+1);
		
		String output_reportMetricTypeAs;
		// An empty type falls back to StringEvent and is logged as an error, so the value is still
		// written.
		if (reportMetricTypeAs.length() == 0) {
			output_reportMetricTypeAs = "StringEvent";
			Logger.getLogger(kLogModule).error("Metric type is missing for:" + metric);
		} else if (reportMetricTypeAs.compareTo("Timestamp") == 0) {
			// Timestamp values are read as whole seconds since the epoch and written as Date text;
			// a non-numeric value makes Long.parseLong throw NumberFormatException.
			Date date = new Date(Long.parseLong(val)*1000);
			val = date.toString();
			output_reportMetricTypeAs= "StringEvent";
		} else
			output_reportMetricTypeAs = reportMetricTypeAs;
		
		System.out.println(new StringBuilder()
				.append("<metric type=\"").append(output_reportMetricTypeAs).append("\"")
				.append(" name=\"").append(metric).append("\"")
				.append(" value=\"").append(val).append("\" />").toString());
	}
	
	/**
	 * Scalar variant: the path has only three levels, so the colon lands after the host, as in
	 * "R|h1|Up" becoming "R|h1:Up".
	 */
	public static synchronized void reportMetric(String rootNode, String host, String reportMetricAs, String val, String reportMetricTypeAs) {
		//modify metric naming as per introscope reports
		String metric = rootNode + "|" + host + "|" + reportMetricAs;
		
		if (metric.lastIndexOf("|") > 0)
			metric = metric.substring(0, metric.lastIndexOf("|")) + ":" + metric.substring(metric.lastIndexOf("|")+1);
		
		String output_reportMetricTypeAs;
		if (reportMetricTypeAs.length() == 0) {
			output_reportMetricTypeAs = "StringEvent";
			Logger.getLogger(kLogModule).error("Metric type is missing for:" + metric);
		} else if (reportMetricTypeAs.compareTo("Timestamp") == 0) {
			Date date = new Date(Long.parseLong(val)*1000);
			val = date.toString();
			output_reportMetricTypeAs= "StringEvent";
		} else
			output_reportMetricTypeAs = reportMetricTypeAs;
		
		System.out.println(new StringBuilder()
				.append("<metric type=\"").append(output_reportMetricTypeAs).append("\"")
				.append(" name=\"").append(metric).append("\"")
				.append(" value=\"").append(val).append("\" />").toString());
	}
	
	public static synchronized void reportChange (String dataSource, String[] resourceNames, String[] resourceValues) {
		// Pipes in the data source become dashes, as in "R|h1|T" becoming "R-h1-T"; replaceAll
		// takes a regex, which is why the pipe is escaped.
		dataSource = dataSource.replaceAll("\\|", "-");
		StringBuffer s = new StringBuffer("<changeData dataSource=\"").append(dataSource).append("\">");
		// Names and values are paired by index, so resourceValues must be at least as long as
		// resourceNames.
		for (int i=0;i<resourceNames.length;i++) {
			s.append("<resource name=\"").append(resourceNames[i]).append("\" value=\"").append(resourceValues[i]).append("\"/>");
		}
		s.append("</changeData>");
		System.out.println(s.toString());
	}
}
