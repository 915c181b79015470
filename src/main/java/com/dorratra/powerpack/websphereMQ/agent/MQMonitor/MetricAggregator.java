/*
 * Keeps a moving total, or a moving maximum or minimum, of one metric over a period split into a
 * ring of bucketCount equal time buckets, with currentBucketIndex as the newest bucket and the one
 * after it as the oldest. Each reportMetric call fixes the time span the value covers, widens it
 * over a reporting gap, clamps and normalizes the value, advances the ring by the whole buckets
 * that have elapsed, and then spreads the value over the buckets its span overlaps while keeping
 * periodAggregatedMetric as their running sum. getPeriodMovingMetric reads that sum back, scaled
 * up while not every bucket has yet been passed. The inner ExtremesAggregator shares
 * currentBucketIndex and bucketCount with the outer object and keeps per-bucket extremes plus an
 * ordered index list whose head is the period extreme. A time staged with setCurrentMillis is
 * used, and then cleared, by the next reportMetric that is passed a zero time.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;

import java.util.Calendar;

public class MetricAggregator
{
   private Logger logger = Logger.getLogger(MetricAggregator.class);

   private static MQProperties properties = MQProperties.instance();

   public static final long SECONDS_PER_STANDARD_INTERVAL = 15;
   public static final long STANDARD_INTERVALS_PER_MINUTE = 4;

   public static final long SECONDS_PER_MINUTE       = 60;
   public static final long MINUTES_PER_HOUR         = 60;
   public static final long HOURS_PER_DAY            = 24;
   public static final long MILLISECONDS_PER_SECOND  = 1000;

   /**
    * 15 * 1000 = 15000 ms; like the other derived constants it is built from the unit constants
    * above, so they stay consistent with each other.
    */
   public static final long MILLISECONDS_PER_STANDARD_INTERVAL = SECONDS_PER_STANDARD_INTERVAL * MILLISECONDS_PER_SECOND;
   public static final long MILLISECONDS_PER_MINUTE = SECONDS_PER_MINUTE  * MILLISECONDS_PER_SECOND;
   public static final long MILLISECONDS_PER_HOUR   = MILLISECONDS_PER_MINUTE  * MINUTES_PER_HOUR;
   public static final long MILLISECONDS_PER_6HOUR =  MILLISECONDS_PER_HOUR    * 6;
   public static final long MILLISECONDS_PER_12HOUR =  MILLISECONDS_PER_HOUR    * 12;
   public static final long MILLISECONDS_PER_DAY    =  MILLISECONDS_PER_HOUR    * HOURS_PER_DAY;

   // Maximum number of milliseconds between metic reports that is considered insignificant.
   // Used to prevent interpreting scheduling granularity in the agent as dropped metric reports.
   public static final long SIGNIFICANT_HOLE_SIZE_MILLIS = 100;

   /**
    * Type codes for metricType: volume and rate keep interval buckets and a running sum, while
    * maximum and minimum keep only an ExtremesAggregator.
    */
   public static final int METRIC_TYPE_VOLUME   = 0;
   public static final int METRIC_TYPE_RATE     = 1;
   public static final int METRIC_TYPE_MAXIMUM  = 2;
   public static final int METRIC_TYPE_MINIMUM  = 3;

   /**
    * Sentinels equal to the starting value of an empty maximum or minimum: a maximum starts at the
    * smallest long so any reported value exceeds it, and a minimum starts at the largest.
    */
   public static final long METRIC_VALUE_UNKNOWN_MINIMUM  = Long.MAX_VALUE;
   public static final long METRIC_VALUE_UNKNOWN_MAXIMUM  = Long.MIN_VALUE;

   /**
    * Reported values are clamped into this range, and a running sum or portion that reaches either
    * bound is treated as overflowed, which switches reportMetric to its recovery paths.
    */
   public static final long METRIC_VALUE_POSITIVE_OVERFLOW = 144115188075855871L;
   public static final long METRIC_VALUE_NEGATIVE_OVERFLOW = -144115188075855871L;

   /**
    * Named values for the constructor's boolean parameters, so a call site can read as
    * INTERPOLATION_ON rather than true.
    */
   public static final boolean INTERPOLATION_OFF = false;
   public static final boolean INTERPOLATION_ON  = true;

   public static final boolean PROPORTION_MEASUREMENTS_OFF = false;
   public static final boolean PROPORTION_MEASUREMENTS_ON  = true;

   public static final boolean MAXIMUM_TRACKING_OFF = false;
   public static final boolean MAXIMUM_TRACKING_ON  = true;

   public static final boolean MINIMUM_TRACKING_OFF = false;
   public static final boolean MINIMUM_TRACKING_ON  = true;

   /**
    * Zero serves as "not given": a zero time since reset makes reportMetric derive the span from
    * wall time, and a zero lastMetricTimeReportedMillis means no report has been seen since
    * initialization.
    */
   public static final long NO_TIME_SINCE_RESET_MILLIS  = 0;
   /**
    * A zero currentTimeMillis argument to reportMetric means use the staged time or read the
    * clock.
    */
   public static final long NO_CURRENT_TIME_MILLIS  = 0;

   /**
    * Selects whether an ExtremesAggregator keeps the largest or the smallest value per bucket.
    */
   public static final int EXTREME_TYPE_MINIMUM = 0;
   public static final int EXTREME_TYPE_MAXIMUM = 1;

   private String metricName;
   private int metricType;
   /**
    * Value that buckets and totals are reset to: Long.MIN_VALUE for a maximum type, Long.MAX_VALUE
    * for a minimum type, zero otherwise.
    */
   private long clearedValue;
   /**
    * Time unit a volume is normalized to; a value covering metricTimeSpanMills becomes value *
    * baseTimeUnitMillis / span.
    */
   private long baseTimeUnitMillis;
   /**
    * Last time used or staged; isCurrentTimeMillisSet says whether the next reportMetric given a
    * zero time may use it.
    */
   private long currentTimeMillis;
   private boolean isCurrentTimeMillisSet = false;
   private long periodDurationMillis;
   /**
    * Running sum of the entries in intervalBuckets; each add to or drop from a bucket updates it
    * in the same step, so reading the period total needs no loop.
    */
   private long periodAggregatedMetric = 0;
   /**
    * Contents of the newest bucket dropped when the ring last advanced; getPeriodMovingMetric adds
    * it back in place of the still-filling current bucket.
    */
   private long lastDroppedBucketCount  = 0;
   /**
    * Physical index of the newest bucket; the bucket after it, wrapping at bucketCount, is the
    * oldest.
    */
   private int currentBucketIndex = 0;
   private int bucketCount;
   /**
    * Number of buckets not yet passed since initialization; it drops by each bucket advance and
    * stops at zero, and while above zero the period result is scaled up or refused.
    */
   private int interpolatedBucketCount;
   private long bucketMillis;
   /**
    * Start time of the current bucket; reportMetric advances it by whole multiples of
    * bucketMillis, so bucket boundaries stay on a fixed grid.
    */
   private long bucketStartMillis;
   /**
    * Time of the previous report, used to measure the span of the next one; zero until the first
    * report.
    */
   private long lastMetricTimeReportedMillis;
   /**
    * Ring of per-bucket totals, allocated only for volume and rate types and null otherwise.
    */
   private long[] intervalBuckets = null;
   /**
    * Created only when maximum or minimum tracking is on; each reportMetric records its normalized
    * value into them.
    */
   ExtremesAggregator maximumAggregator = null;
   ExtremesAggregator minimumAggregator = null;
   private boolean doInterpolation = true;
   private boolean proportionMeasurements = false;
   private boolean calculateMaximum = false;
   private boolean calculateMinimum = false;
   /**
    * Set by reportQueueManagerDown and consumed by the next reportMetric, which then does not
    * treat the time since the previous report as a hole.
    */
   private boolean wasQueueManagerDown = false;


   /**
    * Reads the clock in milliseconds since the epoch without touching any aggregator state.
    */
   public static long GetCurrentTimeMilliseconds()
   {
      Calendar currentTime = Calendar.getInstance();
      return currentTime.getTimeInMillis();
   }

   /**
    * Builds an aggregator whose first bucket starts at the clock time read during initialization;
    * bucketCount must be non-zero because the period is divided by it.
    */
   public MetricAggregator(String metricName, int metricType, long baseTimeUnitMillis, long periodDurationMillis,
                         int bucketCount, boolean doInterpolation, boolean proportionMeasurements, boolean calculateMaximum, boolean calculateMinimum)
   {

      initializeAggregator ( metricName,  metricType,  baseTimeUnitMillis,  periodDurationMillis,
                             bucketCount,  doInterpolation,  proportionMeasurements,  calculateMaximum,  calculateMinimum);

   }

   private void initializeAggregator (String metricName, int metricType, long baseTimeUnitMillis, long periodDurationMillis,
                                    int bucketCount, boolean doInterpolation, boolean proportionMeasurements, boolean calculateMaximum, boolean calculateMinimum)
   {
      // The metric type decides which extremes are tracked, whatever flags were passed: a maximum
      // type tracks only the maximum and a minimum type only the minimum.
      if (metricType == METRIC_TYPE_MAXIMUM)
      {
         // Override maximum and minimum flags as appropriate for metric type
         calculateMaximum = true;
         calculateMinimum = false;
      }
      if (metricType == METRIC_TYPE_MINIMUM)
      {
         // Override maximum and minimum flags as appropriate for metric type
         calculateMinimum = true;
         calculateMaximum = false;
      }

      this.metricName = metricName;
      this.metricType = metricType;
      this.baseTimeUnitMillis = baseTimeUnitMillis;
      this.periodDurationMillis = periodDurationMillis;
      this.bucketCount = bucketCount;
      this.doInterpolation = doInterpolation;
      this.proportionMeasurements = proportionMeasurements;
      this.calculateMaximum = calculateMaximum;
      this.calculateMinimum = calculateMinimum;

      // The reset value matches the type, so any real value replaces an empty extreme bucket and a
      // sum starts at zero.
      if (metricType == METRIC_TYPE_MAXIMUM)
         clearedValue = Long.MIN_VALUE;
      else if (metricType == METRIC_TYPE_MINIMUM)
         clearedValue = Long.MAX_VALUE;
      else if (metricType == METRIC_TYPE_RATE)
         clearedValue = 0;
      else if (metricType == METRIC_TYPE_VOLUME)
         clearedValue = 0;
      else
      {
         // Any other type code is handled like a volume for the rest of this method: zero reset
         // value, and interval buckets allocated below.
         metricType = METRIC_TYPE_VOLUME;
         clearedValue = 0;
      }

      // Needs clearedValue set above; this resets the running sum and the last dropped bucket.
      clearAggregatedData();
      currentBucketIndex = 0;

      // Integer division drops any remainder of the period: a 60000 ms period with 4 buckets gives
      // 15000 ms buckets, and a bucketCount of zero would throw ArithmeticException.
      bucketMillis = periodDurationMillis / bucketCount;
      // Reading the clock here also marks the time as staged; that mark is cleared at the end of
      // this method so reportMetric does not reuse this old reading.
      bucketStartMillis = setCurrentMillis();

      // Maximum and minimum types need no interval buckets, so intervalBuckets stays null and the
      // bucket loops skip it.
      if ((metricType == METRIC_TYPE_RATE) || (metricType == METRIC_TYPE_VOLUME))
         this.intervalBuckets = new long[bucketCount];

      // Every bucket starts as not yet passed.
      interpolatedBucketCount = bucketCount;

      // ExtremesAggregator reads bucketCount and currentBucketIndex from this object while it is
      // constructed, so both must already be set, as they are above.
      if (calculateMaximum)
         maximumAggregator = new ExtremesAggregator(EXTREME_TYPE_MAXIMUM);
      if (calculateMinimum)
         minimumAggregator = new ExtremesAggregator(EXTREME_TYPE_MINIMUM);

      lastMetricTimeReportedMillis = NO_TIME_SINCE_RESET_MILLIS;

      clearBucketData();
      isCurrentTimeMillisSet = false;
      wasQueueManagerDown = false;
   }

   /**
    * Resets every interval bucket to clearedValue; does nothing for maximum and minimum types,
    * which have no interval buckets.
    */
   private void clearBucketData()
   {
       if (intervalBuckets != null)
       {
          for (int bucketIndex=0; bucketIndex < bucketCount; bucketIndex++)
          {
            intervalBuckets[bucketIndex] = clearedValue;
          }
       }
   }

   /**
    * Resets the running sum and the last dropped bucket together, since getPeriodMovingMetric
    * combines the two.
    */
   private void clearAggregatedData()
   {
      periodAggregatedMetric        = clearedValue;
      lastDroppedBucketCount        = clearedValue;
   }

   /**
    * Marks an outage so the next report does not stretch its value over the time the queue manager
    * was down.
    */
   void reportQueueManagerDown()
   {
      wasQueueManagerDown = true;
   }

   /**
    * Starts the current bucket at the given time and forgets the previous report, so the next
    * report with a zero time since reset measures its span from this time; it does not stage the
    * time for reportMetric.
    */
   public void initializeTimeManually(long currentTimeMillis)
   {
      this.currentTimeMillis = currentTimeMillis;
      bucketStartMillis = currentTimeMillis;
      lastMetricTimeReportedMillis = NO_TIME_SINCE_RESET_MILLIS;
   }

   /**
    * Reads the clock, stages the reading for the next reportMetric given a zero time, and returns
    * it.
    */
   long setCurrentMillis()
   {
      Calendar currentTime = Calendar.getInstance();
      currentTimeMillis = currentTime.getTimeInMillis();
      isCurrentTimeMillisSet = true;
      return currentTimeMillis;
   }

   /**
    * Stages a caller-supplied time for the next reportMetric that is given a zero
    * currentTimeMillis.
    */
   void setCurrentMillis(long currentTimeMillis)
   {
      this.currentTimeMillis = currentTimeMillis;
      isCurrentTimeMillisSet = true;
   }

   /**
    * Adds one reported value to the buckets and returns it clamped and, for a volume with a
    * non-zero span, normalized per baseTimeUnitMillis. timeSinceResetMills is the span the value
    * covers, or zero to derive it from the previous report; currentTimeMillis is the report time,
    * or zero to use the staged time or the clock.
    */
   long reportMetric (long metricValue, long timeSinceResetMills, long currentTimeMillis)
   {
      // The span starts as the given time since reset and may be replaced by wall-clock time or
      // widened over a hole below.
      long metricTimeSpanMills  = timeSinceResetMills;
      long firstBucketOverlapMills = 0;
      int metricBucketSpan    = 0;
      long lastBucketOverlapMills = 1;
      long baseUnitNormalizedMetricValue;
      // Read and clear the outage flag first, so it affects only this one report.
      boolean savedWasQueueManagerDown = wasQueueManagerDown;
      wasQueueManagerDown = false;

      if (logger.isDebugEnabled())
      {
         logger.debug("\n[Debug] [" + metricName + "] reportMetric(metricValue = " + metricValue +
                       ", timeSinceResetMills = " +  timeSinceResetMills  +
                       ", currentTimeMillis = " + currentTimeMillis + ") Entered");
      }

      // If a set (zero is considered unset) value is passed for currentTimeMillis, it is used.
      // If zero is passed, the value set with setCurrentMillis is used instead, or the clock is read.

      if (currentTimeMillis == NO_CURRENT_TIME_MILLIS)
      {
         // Use time set with setCurrentMillis, or get it.
         if (!isCurrentTimeMillisSet)
         {
            setCurrentMillis(); // Will set isCurrentTimeMillisSet to true
         }
         // The staged or fresh reading becomes the time for this whole report.
         currentTimeMillis = this.currentTimeMillis;

         if (logger.isDebugEnabled())
         {
            logger.debug("[Debug] [" + metricName + "] currentTimeMillis = " + currentTimeMillis);
         }
      }
      else
         this.currentTimeMillis = currentTimeMillis;
      // Whichever source supplied the time, the staging is spent, so a later zero-time report
      // reads the clock again unless a new time is staged.
      isCurrentTimeMillisSet = false;


      // On the first report with a known span, back-date the current bucket to where that span
      // began: a report at 100000 ms covering 15000 ms starts the bucket at 85000 ms.
      if ((lastMetricTimeReportedMillis == NO_TIME_SINCE_RESET_MILLIS) && timeSinceResetMills != NO_TIME_SINCE_RESET_MILLIS)
      {
          bucketStartMillis = currentTimeMillis - timeSinceResetMills;
      }


      // First check for handling zero timeSinceResetMills value. This is for finding maximum and minimum during periods
      // when metrics are reported more frequently than some nominal "standard" rate.
      // It aggregates metrics during a specific time period without relying on the
      // time sent by the agent.

      if (timeSinceResetMills == NO_TIME_SINCE_RESET_MILLIS)
      {
         // Use the time when the last metric was reported instead of the
         // timeSinceResetValue as the duration covered by this metric.

         if (proportionMeasurements)
         {
            // Set up so that the "walltime" milliseconds elapsed during the metric period
            // is apportioned among all the metrics reported during that period.
            if (lastMetricTimeReportedMillis <= NO_TIME_SINCE_RESET_MILLIS)
               lastMetricTimeReportedMillis = bucketStartMillis;
            // The span reaches back to the previous report even across earlier buckets, or to the
            // bucket start if there was none.
            metricTimeSpanMills = currentTimeMillis - lastMetricTimeReportedMillis;
         }
         else
         {
            // Attribute to each metric report the time that elapsed since the last metric
            // was reported, but not earlier than the start of the current bucket.

            if (lastMetricTimeReportedMillis < bucketStartMillis)
               lastMetricTimeReportedMillis = bucketStartMillis;
            // Clamped to the bucket start as it stood before this report advances the ring, so
            // time in earlier buckets is not charged to this report.
            metricTimeSpanMills = currentTimeMillis - lastMetricTimeReportedMillis;
         }

         // A report at or before the previous one still gets a one millisecond span.
         if (metricTimeSpanMills <= NO_TIME_SINCE_RESET_MILLIS)
            metricTimeSpanMills = 1; // Don't allow divide by zero problems
      }
      else
      {

          // Assume initial call to reportMetric with nonzero time is first time since a reset

          if (!savedWasQueueManagerDown)
          {
            if ((lastMetricTimeReportedMillis > NO_TIME_SINCE_RESET_MILLIS))  // wasQueueManagerDown prevents reporting a new hole every time a connection is lost
            {
               // The hole is the gap between the previous report and the start of this report's
               // span: last at 100000 ms, now 130000 ms with a 15000 ms span gives a 15000 ms
               // hole.
               long holeSizeMillis = currentTimeMillis - metricTimeSpanMills - lastMetricTimeReportedMillis;
               // Gaps up to SIGNIFICANT_HOLE_SIZE_MILLIS are treated as scheduling jitter and left
               // alone.
               if (holeSizeMillis > SIGNIFICANT_HOLE_SIZE_MILLIS)
               {
                  // The size of the hole is significant -- more than scheduling granularity.
                  // Cover it, allocating proportionately to metric and hole size

                  long newMetricSpan = metricTimeSpanMills + holeSizeMillis;

                  if (metricType == METRIC_TYPE_VOLUME)
                  {
                     // A volume is scaled by the same ratio as its span, so its implied rate is
                     // unchanged: with the hole above, the value doubles over 30000 ms. A rate
                     // keeps its value over the wider span.
                     metricValue = OverflowLong.x_Times_y_DividedBy_z(metricValue, newMetricSpan, metricTimeSpanMills);
                  }

                  metricTimeSpanMills = newMetricSpan;
               }
            }
         }
      }

      /* Clamp the metric to the overflow limits */

      if(metricValue >= METRIC_VALUE_POSITIVE_OVERFLOW)
      {
         // Values beyond the limits are pinned to them, so an oversized report counts as exactly
         // the limit.
         metricValue = METRIC_VALUE_POSITIVE_OVERFLOW;
      }
      else if(metricValue <= METRIC_VALUE_NEGATIVE_OVERFLOW)
      {
         metricValue = METRIC_VALUE_NEGATIVE_OVERFLOW;
      }

      // Normalize metric value to per base time unit (e.g. per second) if appropriate

      baseUnitNormalizedMetricValue = metricValue;

      // Only a volume with a known span is normalized: 3000 over 15000 ms with a 1000 ms base unit
      // gives 200 per unit. With a zero span the raw value is both returned and passed to the
      // extremes.
      if ((metricType == METRIC_TYPE_VOLUME) && timeSinceResetMills != NO_TIME_SINCE_RESET_MILLIS)
      {
         /* Normalize metric to standard time units (usually per second)                */
         baseUnitNormalizedMetricValue = OverflowLong.rounded_x_Times_y_DividedBy_z(metricValue, baseTimeUnitMillis, metricTimeSpanMills);
      }

      if (logger.isDebugEnabled())
      {
            logger.debug("[Debug] [" + metricName + "] baseUnitNormalizedMetricValue = " + baseUnitNormalizedMetricValue);
      }

      int bucketOverageCount; // Number of buckets the current time goes past the last bucket period start
      // Whole buckets elapsed since the current bucket began: with 15000 ms buckets starting at 0,
      // a report at 47000 ms gives 3; a time at or before the start gives 0.
      long bucketStartTimeOverageMills = currentTimeMillis - bucketStartMillis;

      if (bucketStartTimeOverageMills <= NO_TIME_SINCE_RESET_MILLIS)
         bucketOverageCount = 0;
      else
         bucketOverageCount = (int)(bucketStartTimeOverageMills / bucketMillis);

      if (logger.isDebugEnabled())
      {
            logger.debug("[Debug] [" + metricName + " bucketStartTimeOverageMills = " + bucketStartTimeOverageMills +
                            " bucketOverageCount = " + bucketOverageCount);
      }

      if (logger.isDebugEnabled())
      {
         // Dumps every bucket
            logger.debug("[Debug] [" + metricName +
                            "] Before shifted buckets:"  +
                            " currentBucketIndex = "   + currentBucketIndex  + " bucketStartMillis = " + bucketStartMillis + " bucketOverageCount = " + bucketOverageCount);

            logger.debug("[Debug] [" + metricName + "] Buckets: ");
            if (intervalBuckets != null)
            {
               for (int physicalBucketIndex = 0; physicalBucketIndex < bucketCount; physicalBucketIndex++)
               {
                     logger.debug (" " + physicalBucketIndex + ":[" + intervalBuckets[physicalBucketIndex] + "]");
               }
            }
            logger.debug("\n");
      }

      if (bucketOverageCount > 0)
      {
            // Each elapsed bucket counts as passed, down to a floor of zero.
            interpolatedBucketCount -= bucketOverageCount;
            if (interpolatedBucketCount < 0)
               interpolatedBucketCount = 0;

            // Fewer than a full ring elapsed: reuse only the oldest bucketOverageCount buckets,
            // starting after the current one.
            if (bucketOverageCount < bucketCount )
            {
               // Clear out the slots being re-used

               if (intervalBuckets != null)
               {
                  int overageIndex = 0;
                  int physicalBucketIndex = currentBucketIndex + 1;

                  while (overageIndex < bucketOverageCount)
                  {
                     if (physicalBucketIndex >= bucketCount)
                         physicalBucketIndex -= bucketCount;

                     // Take the dropped bucket out of the running sum before clearing it; if the
                     // sum leaves the range, the walk stops with this bucket not yet cleared.
                     periodAggregatedMetric = OverflowLong.x_Minus_y(periodAggregatedMetric, intervalBuckets[physicalBucketIndex]);

                     if (periodAggregatedMetric < METRIC_VALUE_POSITIVE_OVERFLOW && periodAggregatedMetric > METRIC_VALUE_NEGATIVE_OVERFLOW) // else recalculate below
                     {
                        // Ends holding the newest bucket dropped in this advance, since buckets
                        // are cleared oldest first.
                        lastDroppedBucketCount  = intervalBuckets[physicalBucketIndex];
                        intervalBuckets[physicalBucketIndex] = clearedValue;

                        overageIndex++;
                        physicalBucketIndex++;
                     }
                     else
                        break;
                  }

                  // Clear any remaining reused buckets without touching the already overflowed
                  // sum.
                  while (overageIndex < bucketOverageCount)
                  {
                     if (physicalBucketIndex >= bucketCount)
                         physicalBucketIndex -= bucketCount;

                     intervalBuckets[physicalBucketIndex] = clearedValue;

                     overageIndex++;
                     physicalBucketIndex++;
                  }

                  // If just lost period metrics due to an overflow, recalculate it from the remaining buckets

                  if (periodAggregatedMetric >= METRIC_VALUE_POSITIVE_OVERFLOW || periodAggregatedMetric <= METRIC_VALUE_NEGATIVE_OVERFLOW)
                  {
                      // Rebuild the sum from the surviving buckets, walking from the first one
                      // after those cleared up to the old current bucket, and stop early if even
                      // that sum overflows.
                      periodAggregatedMetric = 0;
                      while(true)
                      {
                          if (physicalBucketIndex >= bucketCount)
                              physicalBucketIndex -= bucketCount;

                          periodAggregatedMetric = OverflowLong.x_Plus_y(periodAggregatedMetric, intervalBuckets[physicalBucketIndex]);

                         if (periodAggregatedMetric >= METRIC_VALUE_POSITIVE_OVERFLOW || periodAggregatedMetric <= METRIC_VALUE_NEGATIVE_OVERFLOW || physicalBucketIndex == currentBucketIndex)
                         {
                           break;
                         }
                         physicalBucketIndex++;
                      }
                  }
               }
               // The extremes move before currentBucketIndex advances, because moveBucketsForward
               // counts its reused buckets from the old current index.
               if (maximumAggregator != null)
               {
                  maximumAggregator.moveBucketsForward(bucketOverageCount);
               }

               if (minimumAggregator != null)
               {
                  minimumAggregator.moveBucketsForward(bucketOverageCount);
               }

               // The newest cleared bucket becomes the current one: current 3 with 2 elapsed in 4
               // buckets gives index 1.
               currentBucketIndex += bucketOverageCount;
               if (currentBucketIndex >= bucketCount)
                  currentBucketIndex -= bucketCount;


            }
            else
            {
               if (bucketOverageCount >= bucketCount)
               {
                  // The whole period has passed -- clear everything out

                  clearAggregatedData();
                  clearBucketData();

                  // With every bucket cleared, the last index becomes current so index 0 is the
                  // oldest; the extremes are cleared after this, so their index list starts at
                  // this bucket.
                  currentBucketIndex = bucketCount - 1;

                  if (maximumAggregator != null)
                  {
                          maximumAggregator.clearExtremeBucketData();
                  }

                  if (minimumAggregator != null)
                  {
                          minimumAggregator.clearExtremeBucketData();
                  }

               }
            }

            // Advance by whole buckets only, keeping the boundary grid: a start of 0, a report at
            // 47000 ms and 15000 ms buckets move the start to 45000 ms.
            bucketStartMillis += (bucketOverageCount * bucketMillis);

   }

      if (logger.isDebugEnabled())
      {
         // Dumps every bucket
            logger.debug("[Debug] [" + metricName +
                            "] After shifted buckets: "  +
                            " bucketStartMillis = " + bucketStartMillis);

            logger.debug("[Debug] [" + metricName + "] Buckets: ");
            if (intervalBuckets != null)
            {
               for (int physicalBucketIndex = 0; physicalBucketIndex < bucketCount; physicalBucketIndex++)
               {
                     logger.debug (" " + physicalBucketIndex + ":[" + intervalBuckets[physicalBucketIndex] + "]");
               }
            }
            logger.debug("\n");
      }

      // Add in this reported metric value to the appropriate bucket

      if (maximumAggregator != null)
      {
           // Extremes see every report, zero values included, before the early returns below.
           maximumAggregator.recordNormalizedMetic(baseUnitNormalizedMetricValue);
      }

      if (minimumAggregator != null)
      {
           minimumAggregator.recordNormalizedMetic(baseUnitNormalizedMetricValue);
      }

      if (metricType == METRIC_TYPE_MAXIMUM || metricType == METRIC_TYPE_MINIMUM)
      {
         // No need for spanning if maximum or minimum
         // Record the time at which this maximum or minimum was reported
         lastMetricTimeReportedMillis = currentTimeMillis;

         return baseUnitNormalizedMetricValue;
      }

      // Because && binds tighter than ||, this holds for any zero metricValue of either type, and
      // also for a rate whose normalized value is zero.
      if ((metricType == METRIC_TYPE_RATE) && (baseUnitNormalizedMetricValue == 0) || (metricValue == 0))
      {
         // Record the time at which this metric was reported to allow capturing the proper
         // time span of the next report, then return, because nothing is added to the buckets
         lastMetricTimeReportedMillis = currentTimeMillis;

         return baseUnitNormalizedMetricValue;
      }

      // Distribute the metricValue
      lastBucketOverlapMills = currentTimeMillis - bucketStartMillis + 1; // For now, assume that started this interval, so consumes all of it
      // Time from the current bucket start to now, counting both ends, is how much of the span the
      // current bucket holds; the rest becomes whole earlier buckets plus a partial first one.
      // With 15000 ms buckets starting at 45000, a report at 47999 covering 36000 ms leaves 33000
      // ms: two whole buckets and a 3000 ms first bucket.
      if (lastBucketOverlapMills >= metricTimeSpanMills)
      {
         // The metric lies entirely within the current bucket
         lastBucketOverlapMills   = metricTimeSpanMills;
         firstBucketOverlapMills = 0;
         metricBucketSpan = 0;
      }
      else
      {
         long priorBucketsOverlapMillis  = metricTimeSpanMills - lastBucketOverlapMills;
         firstBucketOverlapMills  = priorBucketsOverlapMillis % bucketMillis;

         metricBucketSpan      =  (int) (priorBucketsOverlapMillis / bucketMillis);
      }

      long usedSpanPortion                         = 0;
      boolean didTotalOverflow                      = false;
      long processedSpannedBucketUsedTime = 0;
      long totalPortion, firstBucketPortion, spannedBucketPortion, lastBucketPortion;


      // A rate becomes amounts by multiplying by milliseconds over the base unit: 10 per unit at
      // 1000 ms over 36000 ms totals 360, with 30 for the 3000 ms first bucket and 150 per whole
      // bucket.
      if (metricType == METRIC_TYPE_RATE)
      {
         totalPortion        = OverflowLong.x_Times_y_DividedBy_z(baseUnitNormalizedMetricValue, metricTimeSpanMills,  baseTimeUnitMillis);
         firstBucketPortion = OverflowLong.x_Times_y_DividedBy_z(baseUnitNormalizedMetricValue, firstBucketOverlapMills, baseTimeUnitMillis);
         spannedBucketPortion = OverflowLong.x_Times_y_DividedBy_z(baseUnitNormalizedMetricValue, bucketMillis, baseTimeUnitMillis);

         // The last bucket starts with the whole total and later has the other pieces subtracted,
         // so the buckets add up to exactly the total: 360 - 30 - 300 leaves 30.
         if (totalPortion < METRIC_VALUE_POSITIVE_OVERFLOW && totalPortion > METRIC_VALUE_NEGATIVE_OVERFLOW)
         {
            lastBucketPortion = totalPortion;
         }
         else
         {
            // Partially cover with spannedBucketPortion
            didTotalOverflow = true;
            // With the total out of range the pieces are computed independently and need not add
            // up to it; the last bucket gets its own overlap's share.
            lastBucketPortion = OverflowLong.x_Times_y_DividedBy_z(baseUnitNormalizedMetricValue, lastBucketOverlapMills, baseTimeUnitMillis);
         }
      }
      else
      {
         // Metric is METRIC_TYPE_VOLUME

         totalPortion          = metricValue;
         // A volume is split in proportion to time: the first bucket gets value * overlap / span
         // and each whole bucket value * bucketMillis / span.
         firstBucketPortion   = OverflowLong.x_Times_y_DividedBy_z(metricValue, firstBucketOverlapMills,  metricTimeSpanMills);
         spannedBucketPortion   = OverflowLong.x_Times_y_DividedBy_z(metricValue, bucketMillis, metricTimeSpanMills);

         if (totalPortion < METRIC_VALUE_POSITIVE_OVERFLOW && totalPortion > METRIC_VALUE_NEGATIVE_OVERFLOW)
         {
            lastBucketPortion = totalPortion;
         }
         else
         {
            // Partially cover with spannedBucketPortion
            didTotalOverflow = true;
            // With an out-of-range volume, the last bucket takes the clamped total unless it has
            // no overlap.
            if (lastBucketOverlapMills == 0)
               lastBucketPortion = 0;
            else
                  lastBucketPortion = totalPortion;
         }
      }

      // Account for a metric whose span is bigger than the number of buckets
      if (metricBucketSpan >= (bucketCount - 1))
      {
         if (!didTotalOverflow)
         {
          // The metric spans the entire array, probably because of an extended gap in reporting.
          // Skip the part of the span that lies before the oldest bucket, so that the remaining
          // buckets get their proportional share and the rest goes to the final bucket.

            lastBucketPortion -= firstBucketPortion;
            // Start the cumulative time past the whole buckets that lie before the oldest one, and
            // count their share as already used, so the loop below fills only buckets still in the
            // ring: 4 buckets and a span of 5 whole buckets skip 2.
            processedSpannedBucketUsedTime = bucketMillis  * ((long)metricBucketSpan - ((long)bucketCount - 1L) ); // set up for downscaling at end
            usedSpanPortion = OverflowLong.x_Times_y_DividedBy_z(totalPortion,  processedSpannedBucketUsedTime, metricTimeSpanMills);
         }

         // The partial first bucket and anything older are dropped, and the span is capped at
         // every bucket but the current one.
         firstBucketOverlapMills = NO_TIME_SINCE_RESET_MILLIS;
         metricBucketSpan = (bucketCount - 1);

      }

     if (firstBucketOverlapMills > NO_TIME_SINCE_RESET_MILLIS)
     {
       // The partial first bucket sits just before the whole buckets: current 1 with a span of 2
       // in 4 buckets gives index 2.
       int firstBucketIndex = currentBucketIndex - metricBucketSpan - 1;
       if (firstBucketIndex < 0)
           firstBucketIndex += bucketCount;

       intervalBuckets[firstBucketIndex] =  OverflowLong.x_Plus_y(intervalBuckets[firstBucketIndex], firstBucketPortion);
       periodAggregatedMetric               =  OverflowLong.x_Plus_y(periodAggregatedMetric,               firstBucketPortion);
       // Subtract what went to the first bucket so the last keeps only the remainder.
       lastBucketPortion                      = lastBucketPortion - firstBucketPortion;
     }

      if (metricBucketSpan > 0)
      {
        // The whole buckets run from metricBucketSpan before the current one up to the bucket just
        // before it.
        int physicalIndex = currentBucketIndex - metricBucketSpan;
        if (physicalIndex < 0)
           physicalIndex += bucketCount;


        if (didTotalOverflow)
        {
            // On overflow, add the spanning bucketMillis portion to each of the spanned buckets;
            // the last bucket is handled below.

          for (int logicalIndex = 0; logicalIndex < metricBucketSpan; logicalIndex++)
          {
              if (physicalIndex >= bucketCount)
                  physicalIndex = 0;

              intervalBuckets[physicalIndex] = OverflowLong.x_Plus_y(intervalBuckets[physicalIndex], spannedBucketPortion);
              periodAggregatedMetric            = OverflowLong.x_Plus_y(periodAggregatedMetric,            spannedBucketPortion);
              physicalIndex++;
          }
       }
       else
       {
            // Use the discrete incremental pieces of the correct total to aggregate into buckets for the span.

            int logicalIndex = 0;

            while (logicalIndex < metricBucketSpan)
            {
               if (physicalIndex >= bucketCount)
                  physicalIndex = 0;

               // Each bucket gets the change in the cumulative share rather than a fixed piece, so
               // truncation never builds up: 360 over 36000 ms gives cumulative shares 150 then
               // 300, so each whole bucket gets 150.
               processedSpannedBucketUsedTime += bucketMillis;
               long newUsedSpanPortion = OverflowLong.x_Times_y_DividedBy_z(totalPortion, processedSpannedBucketUsedTime, metricTimeSpanMills);
               spannedBucketPortion       = newUsedSpanPortion - usedSpanPortion;
               usedSpanPortion               = newUsedSpanPortion ;


               intervalBuckets[physicalIndex] = OverflowLong.x_Plus_y(intervalBuckets[physicalIndex], spannedBucketPortion);
               periodAggregatedMetric           = OverflowLong.x_Plus_y(periodAggregatedMetric,               spannedBucketPortion);

               logicalIndex++;
               physicalIndex++;
            }

            // All spanned pieces, including any skipped share of buckets older than the ring, come
            // out of the last bucket's portion.
            lastBucketPortion -= usedSpanPortion;
        }
     }

      // The current bucket gets whatever remains, and the running sum is kept in step.
      intervalBuckets[currentBucketIndex]  = OverflowLong.x_Plus_y(intervalBuckets[currentBucketIndex],  lastBucketPortion);
      periodAggregatedMetric                 = OverflowLong.x_Plus_y(periodAggregatedMetric, lastBucketPortion);
      // Record the time that this metric was reported to get timeSpan the next time
      lastMetricTimeReportedMillis = currentTimeMillis;


      return baseUnitNormalizedMetricValue;
   }

   /**
    * True once every bucket has been passed since initialization, meaning the period result no
    * longer needs scaling.
    */
   boolean hasNonIterpolatedAggregatedMetrics()
   {
     return (interpolatedBucketCount <= 0);
   }

   /**
    * Returns the extreme for maximum and minimum types. For volume and rate it returns the running
    * sum without the still-filling current bucket and with the newest dropped bucket added back;
    * it throws when no bucket has been passed yet, or when some have not and interpolation is off.
    */
   long getPeriodMovingMetric()
            throws Exception
   {

      if (metricType == METRIC_TYPE_MAXIMUM)
        return getPeriodMovingMaximum();

      if (metricType == METRIC_TYPE_MINIMUM)
        return getPeriodMovingMinimum();

      // Buckets passed so far; zero means not even one bucket boundary has been crossed.
      int filledBucketCount = (bucketCount - interpolatedBucketCount);

      if (filledBucketCount <= 0)
      {
            throw new Exception("Insufficient Data");
      }

      long adjustedPeriodMetric = OverflowLong.x_Minus_y(periodAggregatedMetric, intervalBuckets[currentBucketIndex]);
      adjustedPeriodMetric = OverflowLong.x_Plus_y(adjustedPeriodMetric, lastDroppedBucketCount);

      if ((!doInterpolation) && (interpolatedBucketCount > 0))
      {
            throw new Exception("Insufficient Data");
      }

      if ((doInterpolation) && (interpolatedBucketCount > 0))
      {
            long interpolatedMetric = adjustedPeriodMetric;
            // Scale the partial sum up to a whole period: 4 buckets with 2 still to pass turn 100
            // into 100 * 4 / 2 = 200.
            interpolatedMetric = OverflowLong.x_Times_y_DividedBy_z(interpolatedMetric, bucketCount, filledBucketCount);
            return interpolatedMetric;
      }

      return adjustedPeriodMetric;
   }

   /**
    * Returns Long.MIN_VALUE, the empty-maximum sentinel, when no maximum is tracked.
    */
   long  getPeriodMovingMaximum()
   {
     if (maximumAggregator != null)
        return maximumAggregator.getPeriodExtreme();
     else
        return Long.MIN_VALUE;
   }

   /**
    * Returns Long.MAX_VALUE, the empty-minimum sentinel, when no minimum is tracked.
    */
   long getPeriodMovingMinimum()
   {
     if (minimumAggregator != null)
        return minimumAggregator.getPeriodExtreme();
     else
        return Long.MAX_VALUE;
   }

   /**
    * Tracks the largest or smallest value per bucket and keeps extremeIndex, a circular list of
    * bucket indices starting at extremeIndexStartPosition and holding extremeIndexesUsed entries.
    * The list runs from older to newer buckets, each entry no more extreme than the one before and
    * the last being the current bucket, so its head names the bucket holding the period extreme.
    */
   private class ExtremesAggregator
   {
       private Logger logger = Logger.getLogger(ExtremesAggregator.class);
       int extremeType;
       /**
        * Reset value for extreme buckets: Long.MIN_VALUE for a maximum so any report beats it,
        * Long.MAX_VALUE for a minimum.
        */
       long unknownValue;
       private long[] extremeBuckets = null;
       /**
        * The list holds at most one entry per bucket, so bucketCount slots are enough.
        */
       private int[] extremeIndex = null;
       private int extremeIndexStartPosition = 0;
       private int extremeIndexesUsed = 0;

      public ExtremesAggregator (int  extremeType)
      {
         this.extremeType = extremeType;
         if (extremeType == EXTREME_TYPE_MAXIMUM)
            unknownValue = Long.MIN_VALUE;
         else
            unknownValue = Long.MAX_VALUE;
         // Sized from the outer bucketCount, which must already be set.
         extremeBuckets = new long[bucketCount];
         extremeIndex = new int[bucketCount];

         clearExtremeBucketData();
      }

      /**
       * Empties every bucket and restarts the list with the single current bucket; it reads the
       * outer currentBucketIndex, so it must run after that index is set.
       */
      void clearExtremeBucketData()
      {
        for (int bucketIndex=0; bucketIndex < bucketCount; bucketIndex++)
        {
         extremeBuckets[bucketIndex] = unknownValue;
        }

        extremeIndexStartPosition = 0;
        extremeIndex[extremeIndexStartPosition] = currentBucketIndex;
        extremeIndexesUsed = 1;
      }

      /** Advances the buckets by intervalCount, clearing the reused ones and dropping their extreme indexes. */

      private void moveBucketsForward (int intervalCount)
      {
         if (logger.isDebugEnabled())
         {
            logger.debug("[Debug] [" + metricName + "] Enter moveBucketsForward: intervalCount = " + intervalCount);
            logObjectState();
         }

         // A move of a whole period or more is a full reset.
         if (intervalCount >= bucketCount)
            clearExtremeBucketData();
         else
         if (intervalCount > 0)
         {
            // Empty the buckets about to be reused: the intervalCount buckets after the
            // not-yet-moved current one.
            int physicalIndex = currentBucketIndex + 1;
            int logicalIndex = 0;
            while (logicalIndex < intervalCount)
            {
               if (physicalIndex >= bucketCount)
                     physicalIndex = 0;

               extremeBuckets[physicalIndex] = unknownValue;

               logicalIndex++;
               physicalIndex++;
            }


            while(true)
            {
                // Drop head entries whose bucket was just emptied: an entry's age from the oldest
                // bucket is below intervalCount exactly when it was emptied. The last entry, the
                // old current bucket, has age bucketCount - 1 and is never dropped, so this loop
                // ends.
                physicalIndex = extremeIndex[extremeIndexStartPosition];
                logicalIndex = physicalIndex - (currentBucketIndex + 1);
                if (logicalIndex < 0)
                   logicalIndex += bucketCount;

               if (logicalIndex < intervalCount)
               {
                       // Unallocate earliest offset, set to next earliest
                       extremeIndexStartPosition++;
                       if (extremeIndexStartPosition >= bucketCount)
                           extremeIndexStartPosition = 0;
                        extremeIndexesUsed--;
               }
               else
                   break;
            }

             // Append the bucket that becomes current; it holds the reset value, which is no more
             // extreme than any entry before it, so the list order holds.
             physicalIndex =  currentBucketIndex + intervalCount;
             if (physicalIndex >= bucketCount)
                     physicalIndex -= bucketCount;

             // The slot after the last used entry, wrapping around the circular list.
             logicalIndex = extremeIndexStartPosition + extremeIndexesUsed;
             if (logicalIndex >= bucketCount)
                         logicalIndex -= bucketCount;

             extremeIndex[logicalIndex] = physicalIndex;
             extremeIndexesUsed++;
         }

         if (logger.isDebugEnabled())
         {
            logger.debug("[Debug] [" + metricName + "] EXIT  moveBucketsForward: ");
            logObjectState();
         }
      }

      public long getPeriodExtreme()
      {
        // The head entry's bucket holds the period's largest or smallest value, or the reset value
        // when nothing has been recorded.
        return extremeBuckets[extremeIndex[extremeIndexStartPosition]];
      }

      /**
       * Records a value into the current bucket and, when it beats that bucket's extreme, drops
       * from the list every entry the new value supersedes.
       */
      public void recordNormalizedMetic(long normalizedMetric)
      {
         if (logger.isDebugEnabled())
         {
               logger.debug("\n[Debug] [" + metricName + "] ExtremesAggregator.recordNormalizedMetic(normalizedMetric = " + normalizedMetric + ") Entered");
         }


         long currentBucketExtreme = extremeBuckets[currentBucketIndex];

         if (extremeType == EXTREME_TYPE_MAXIMUM ?
             (normalizedMetric > currentBucketExtreme) :    // Maximum Case
             (normalizedMetric < currentBucketExtreme) )    // Minimum Case
         {
            /* Assume change can't get overflow case */

            extremeBuckets[currentBucketIndex] = normalizedMetric;


            // A single entry is the current bucket itself, so nothing else can be superseded.
            if (extremeIndexesUsed <= 1)
                return;

            int logicalLow = 0;
            int logicalHigh = extremeIndexesUsed - 1;
            int logicalMidpoint = 0;
            int physicalMidpoint = extremeIndexStartPosition;


            // Binary search for the first index entry that the new extreme supersedes
            while (logicalLow <= logicalHigh)
            {
               // Binary search for the first entry, counted from the head, that the new value
               // beats: for a maximum list whose buckets held 9, 7 and 5, with the current
               // bucket's 5 raised to 8, it lands on the entry for 7.
               logicalMidpoint = (logicalLow + logicalHigh) / 2;

               if (logger.isDebugEnabled())
               {
                  logger.debug ("\n[Debug] [" + metricName + "] Binary Search:" + "logicalLow = " + logicalLow + "logicalMidpoint = " + logicalMidpoint +
                               "logicalHigh = " + logicalHigh);
               }



               physicalMidpoint = extremeIndexStartPosition + logicalMidpoint;
               if (physicalMidpoint >= bucketCount)
                  physicalMidpoint -= bucketCount;

               currentBucketExtreme = extremeBuckets[extremeIndex[physicalMidpoint]];

               if (currentBucketExtreme == normalizedMetric)
               {
                   // No need to search any further (and indeed can screw up if continue, because the conditions in the
                   // following comparision aren't total--can skip the section with equality)
                   break;
               }

               if (extremeType == EXTREME_TYPE_MAXIMUM ?
                   (normalizedMetric > currentBucketExtreme) :    // Maximum Case
                   (normalizedMetric < currentBucketExtreme) )    // Minimum Case
               {
                  logicalHigh = logicalMidpoint - 1;
               }
               else
               {
                  logicalLow = logicalMidpoint + 1;
                  // The search ended on an entry the value does not beat, so the first beaten
                  // entry is the next one.
                  if (logicalLow > logicalHigh)                  // Midpoint is already set
                  {
                     logicalMidpoint ++;
                     physicalMidpoint++;
                     if (physicalMidpoint >= bucketCount)
                      physicalMidpoint -= bucketCount;
                  }
               }
            }

            /* Replace the superseded index entries with the current bucket */

            if (logicalMidpoint < (extremeIndexesUsed - 1)) // If it is the last entry used, no need to change it
            {
               // Put the current bucket where the first superseded entry was and cut the list
               // after it; in the example the list becomes 9, 8.
               extremeIndex[physicalMidpoint] = currentBucketIndex;
               extremeIndexesUsed = logicalMidpoint + 1;
            }
         }

         if (logger.isDebugEnabled())
         {
                 logger.debug("\n[Debug] [" + metricName + "] ExtremesAggregator.recordNormalizedMetic(normalizedMetric = " + normalizedMetric + ") Exited");
         }
      }

      /**
       * Debug dump of the extreme buckets and the index list; its callers check first that debug
       * logging is enabled.
       */
      private void logObjectState()
      {
         logger.debug("\n[Debug] [" + metricName + "] DUMPING EXTREME AGGREGATOR" +
                                      "\n currentBucketIndex = " + currentBucketIndex +
                                      "\n extremeBuckets:");
         if (extremeBuckets != null)
         {
               for (int physicalBucketIndex = 0; physicalBucketIndex < bucketCount; physicalBucketIndex++)
               {
                  logger.debug (" " + physicalBucketIndex + ":[" + extremeBuckets[physicalBucketIndex] + "]");
               }
         }
         logger.debug("\n[Debug] [" + metricName + "] extremeIndexStartPosition = " + extremeIndexStartPosition + ",  extremeIndexesUsed = " + extremeIndexesUsed + "\n" +
                         " extremeIndex:");
         if (extremeIndex != null)
         {
               for (int physicalBucketIndex = 0; physicalBucketIndex < bucketCount; physicalBucketIndex++)
               {
                  logger.debug (" " + physicalBucketIndex + ":[" + extremeIndex[physicalBucketIndex] + "]");
               }
         }
         logger.debug("\n");

      }

   }
}
