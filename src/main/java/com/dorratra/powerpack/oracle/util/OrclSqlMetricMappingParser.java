/*
 * Reads a semicolon-separated map file from the class path and turns each directive line into a
 * MetricReporter. Each reporter pairs a metric name with a SQL statement and a result type, plus
 * an optional handler class and column. setUpQualifiedReporterMetrics reuses that parse, prefixes
 * every metric with the connection's hostname and database, and attaches the DBConnectionData to
 * the list.
 */
package com.dorratra.powerpack.oracle.util;

import com.dorratra.powerpack.oracle.IntroscopeLogger;
import com.dorratra.powerpack.oracle.MetricReporter;
import com.dorratra.powerpack.oracle.MetricReporterList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * 1. Parse the SqlMap file provided
 * 2. Create a internal structure to hold relationships between Oracle Sql and and APM
 * metricString. 
 *  
 */
public class OrclSqlMetricMappingParser {

	public static final String PER_INTERVAL_COUNTER = "PerIntervalCounter";

	public static final String INT_COUNTER = "IntCounter";

	public static final String INT_AVERAGE = "IntAverage";

	public static final String INT_RATE = "IntRate";

	public static final String LONG_COUNTER = "LongCounter";

	public static final String LONG_AVERAGE = "LongAverage";

	public static final String STRING_EVENT = "StringEvent";

	public static final String TIMESTAMP = "Timestamp";

	/**
	 * Field separator inside a directive; because it splits the whole line, SQL text cannot itself
	 * contain a semicolon.
	 */
	public static final String MAPPING_FILE_TOKEN = ";";

	public static final String COMMENT_MARKER = "#";

	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/**
	 * One shared instance, returned whenever the map file cannot be read.
	 */
	private static final MetricReporterList DEFAULT_EMPTY_METRICREPORTERLIST = new MetricReporterList();

	/**
	 * This is what gets called when the metric has no hostname/database qualifiers
	 * on it.
	 *  
	 */
	public static MetricReporterList createUnqualifiedMetricReporterList(
			String aMapFileName) {
		InputStream in = OrclSqlMetricMappingParser.class.getClassLoader()
				.getResourceAsStream(aMapFileName);
		if (in == null) {
			IntroscopeLogger.getLogger().warn(
					"Couldn't open the file " + aMapFileName
							+ ". Returning empty HashMap.");
			return DEFAULT_EMPTY_METRICREPORTERLIST;
		}

		MetricReporterList metricReporterList = new MetricReporterList();
		InputStreamReader ir = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(ir);
		try {
			// If the reader reports no data ready, the file is treated as unreadable and the
			// shared empty list is returned; the finally block still closes the streams.
			if (br.ready()) {
				int parsedLineCount = 0;
				String line = null;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					// should ignore comments in the map file
					if (line.startsWith(COMMENT_MARKER)
							|| line.startsWith(LINE_SEPARATOR) || line.length() < 1) {
						continue;
					}
					// A malformed line throws a runtime exception from the tokenizer, which is not
					// caught here and ends the whole parse once the streams are closed.
					metricReporterList.add(parseLineIntoMetricReporter(line));
					parsedLineCount++;
				}

				IntroscopeLogger.getLogger().info(
						"Parsed " + parsedLineCount + " directives.");

			} else {
				IntroscopeLogger.getLogger().warn(
						"Couldn't open the file " + aMapFileName
								+ ". Returning empty HashMap.");
				return DEFAULT_EMPTY_METRICREPORTERLIST;
			}
		} catch (IOException ioe) {
			// On a read error, the directives parsed so far are still returned.
			IntroscopeLogger.getLogger().error(ioe.getMessage());
		} finally {
			try {
				br.close();
				ir.close();
				in.close();
			} catch (Exception e) {
				IntroscopeLogger.getLogger().error(e);
			}
		}
		return metricReporterList;
	}

	/**
	 * This is what gets called when the metric does get "fleshed out" with hostname
	 * & database instance qualifying info
	 *  
	 */
	public static MetricReporterList setUpQualifiedReporterMetrics(
			String aMap, DBConnectionData aDBConnectionData) {
		// When the file loads, each call parses it again, so every connection gets its own
		// MetricReporter objects to rename.
		MetricReporterList qualifiedReportingMetricsMap = createUnqualifiedMetricReporterList(aMap);
		qualifiedReportingMetricsMap.setDBConnectionData(aDBConnectionData);

		String metricPrefix = aDBConnectionData.getHostname() + "|"
				+ aDBConnectionData.getDb();
		for (int i = 0; i < qualifiedReportingMetricsMap.size(); i++) {
			MetricReporter mR = qualifiedReportingMetricsMap.get(i);
			// Example: with hostname "hostA" and db "sales", "Sessions" becomes
			// "hostA|sales:Sessions" and "Sessions:Count" becomes "hostA|sales|Sessions:Count".
			if (mR.getMetricString().indexOf(":") < 0) {
				mR.setMetricString(metricPrefix + ":" + mR.getMetricString());
			} else {
				mR.setMetricString(metricPrefix + "|" + mR.getMetricString());
			}
		}
		return qualifiedReportingMetricsMap;
	}

	private static MetricReporter parseLineIntoMetricReporter(String line) {
		// Example: "Sessions:Count;select count(*) from t;IntCounter" gives a metric, SQL and
		// type; two more fields add a handler class and a metric column.
		StringTokenizer tokenizer = new StringTokenizer(line, MAPPING_FILE_TOKEN);
		IntroscopeLogger.getLogger().debug("Processing directive: " + line);
		MetricReporter metricReporterEntry = new MetricReporter();

		// Empty fields collapse, so ";;" shifts later fields left. Fewer than three fields, or
		// exactly four, make nextToken throw NoSuchElementException. More than five start a second
		// pass that overwrites the first values, or throws if too few fields remain.
		while (tokenizer.hasMoreTokens()) {
			// Each line should have at a minimum these three elements
			String metric = tokenizer.nextToken(); // 1
			String sqlStatement = tokenizer.nextToken(); // 2
			String sqlReturnValueType = tokenizer.nextToken(); // 3
			metricReporterEntry.setMetricString(metric.trim());
			metricReporterEntry.setSqlStmt(sqlStatement.trim());
			metricReporterEntry.setSqlReturnValueType(sqlReturnValueType.trim());

			// These 2 elements are optional
			if (tokenizer.hasMoreTokens()) {
				String handlerClass = tokenizer.nextToken(); // 4
				String metricColumn = tokenizer.nextToken(); // 5
				metricReporterEntry.setHandlerClass(handlerClass.trim());
				metricReporterEntry.setMetricColumn(metricColumn.trim());
			}
		}

		return metricReporterEntry;
	}

}
