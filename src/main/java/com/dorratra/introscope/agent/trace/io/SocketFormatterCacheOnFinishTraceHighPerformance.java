/*
 * Completes each newly cached connection entry with six formatted names, stored in fixed slots 5
 * to 10 of the SocketFormatMetricsCache. Slots 5 and 6 hold concurrent readers and writers with
 * fluctuating-counter accumulators. Slots 7 and 8 hold output and input bandwidth with rate
 * accumulators. Slots 9 and 10 hold a backend tracer name and a component name, which get no
 * accumulator. getFormattedString puts the entry's host name and port into the {hostname} and
 * {port} placeholders.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.properties.AttributeListing;

/**
 * High Performance Mode Metric Formatting. Completes the per-connection
 * metric names and accumulators held in the socket metrics cache.
 * 
 */
public class SocketFormatterCacheOnFinishTraceHighPerformance extends SocketFormatterCacheOnFinishTrace {
  // Metrics
  private static final String kOutputBandwidthMetric = ":Output Bandwidth (Bytes Per Second)";
  private static final String kInputBandwithMetric = ":Input Bandwidth (Bytes Per Second)";
  private static final String kConcurrentWritersMetric = ":Concurrent Writers";
  private static final String kConcurrentReadersMetric = ":Concurrent Readers";
  /**
   * These two templates contain no resource name. Their host and port come only from placeholder
   * substitution.
   */
  private static final String kBackendTracerMetric = "Backends|System {hostname} on port {port}";
  private static final String kAppMapComponent = "System {hostname} on port {port}";

  public static final char[] kHostNamePlaceHolder = "{hostname}".toCharArray();
  public static final char[] kHostIPPlaceHolder = "{hostip}".toCharArray();
  public static final char[] kPortPlaceHolder = "{port}".toCharArray();
  
  /**
   * @param agent
   * @param parameters
   * @param probe
   * @param sampleTracedObject
   */
  public SocketFormatterCacheOnFinishTraceHighPerformance(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
      Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  protected void completeMetricsAndAccumulators(SocketFormatMetricsCache cache) {
    String formattedMetricName = null;
    
    String resourceName = cache.getResourceName();
    
    int metricPosition = 0;
    
    
    //  kConcurrentReadersMetric
    metricPosition = 5;
    // The resource name is prefixed to each of the four accumulator metrics. A null resource name
    // becomes the text "null" through string concatenation.
    formattedMetricName = resourceName + kConcurrentReadersMetric;
    formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
    // The accumulator and the name share the same slot index. The slots are written out of numeric
    // order (5, 6, 8, 7), but each slot is independent.
    cache.setAccumulators(getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName), metricPosition);
    cache.setFormattedMetrics(formattedMetricName, metricPosition);

    // kConcurrentWritersMetric
    metricPosition = 6;
    formattedMetricName = resourceName + kConcurrentWritersMetric;
    formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
    cache.setAccumulators(getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName), metricPosition);
    cache.setFormattedMetrics(formattedMetricName, metricPosition);

    // kInputBandwithMetric
    metricPosition = 8;
    formattedMetricName = resourceName + kInputBandwithMetric;
    formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
    // Bandwidth metrics use rate accumulators, while the reader and writer counts above use
    // fluctuating counters.
    cache.setAccumulators(getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName), metricPosition);
    cache.setFormattedMetrics(formattedMetricName, metricPosition);

    // kOutputBandwidthMetric
    metricPosition = 7;
    formattedMetricName = resourceName + kOutputBandwidthMetric;
    formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
    cache.setAccumulators(getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedMetricName), metricPosition);
    cache.setFormattedMetrics(formattedMetricName, metricPosition);

    //
    // Create a Backend Tracer metric
    //
    metricPosition = 9;
    // Slot 9 receives only a name; no accumulator is stored for it.
    formattedMetricName = kBackendTracerMetric;
    formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
    cache.setFormattedMetrics(formattedMetricName, metricPosition);

    //
    // Create an AppMap component name
    //
    metricPosition = 10;
    formattedMetricName = kAppMapComponent;
    formattedMetricName = getFormattedString(formattedMetricName, cache.getHostName(), cache.getPort());
    cache.setFormattedMetrics(formattedMetricName, metricPosition);
  }

  /**
   * @param resourceName
   * @param hostName
   * @param port
   * @return
   */
  private String getFormattedString(String resourceName, String hostName, int port) {
    // quickly check if place holder {hostname} exists
    WilyStringBuilder bldr = new WilyStringBuilder();
    // Only the first occurrence of each placeholder is replaced, host name before port. For
    // example, "Backends|System {hostname} on port {port}" with hostA and 8080 gives
    // "Backends|System hostA on port 8080".
    bldr.setString(resourceName);
    int i = bldr.indexOf(kHostNamePlaceHolder);
    if( i >= 0) {
      // found the hostname placeholder
      bldr = bldr.replace(i, i + kHostNamePlaceHolder.length, hostName);
    }
    
    // The search runs on the builder after the host name has been substituted.
    i = bldr.indexOf(kPortPlaceHolder);
    if( i >= 0) {
      // found the port placeholder
      bldr = bldr.replace(i, i + kPortPlaceHolder.length, Integer.toString(port));
    }

    // return formatted string
    return bldr.toString();
  }    
}
