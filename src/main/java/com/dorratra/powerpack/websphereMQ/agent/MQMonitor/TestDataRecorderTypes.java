/*
 * Feeds a repeatable stream of the values 1000, 2000 or 3000 to four kinds of MQMetricUtil
 * recorder, once a second, until the thread is interrupted. Each tick in main picks a value, hands
 * it to pumpMetrics, sleeps until the next scheduled second and adds 1000 to millisecondCounter.
 * pumpMetrics reads that counter to choose which slower-rate metric families also get the value.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;

import java.util.Calendar;
import java.util.Random;

/**
 * Simple test program used to test the differents types of data recorders.
 * It pumps a numeric metric of an amount between 1000 and 3000, in 1000 
 * increments to the different types of data recorders.
 */
public class TestDataRecorderTypes {

	public final static long SECONDS_PER_STANDARD_INTERVAL = 15;
	public final static long STANDARD_INTERVALS_PER_MINUTE = 4;
	public final static long SECONDS_PER_MINUTE = 60;
	public final static long MINUTES_PER_HOUR = 60;
	public final static long HOURS_PER_DAY = 24;
	public final static long MILLISECONDS_PER_SECOND = 1000;
	public final static long MILLISECONDS_PER_STANDARD_INTERVAL = (MILLISECONDS_PER_SECOND * SECONDS_PER_STANDARD_INTERVAL);
	public final static long MILLISECONDS_PER_MINUTE = (MILLISECONDS_PER_SECOND * SECONDS_PER_MINUTE);
	public final static long MILLISECONDS_PER_10MINUTE = (MILLISECONDS_PER_MINUTE * 10);
	public final static long MILLISECONDS_PER_HOUR = (MILLISECONDS_PER_MINUTE * MINUTES_PER_HOUR);
	public final static long MILLISECONDS_PER_6HOUR = (MILLISECONDS_PER_HOUR * 6);
	public final static long MILLISECONDS_PER_12HOUR = (MILLISECONDS_PER_HOUR * 12);
	public final static long MILLISECONDS_PER_DAY = (MILLISECONDS_PER_HOUR * HOURS_PER_DAY);

	static Logger logger = null;

	static String ROOT_PATH = "TestDataRecorderTypes:";
	static String SECOND_SUFFIX = " PER SECOND ";
	static String FIFTEEN_SECOND_SUFFIX = " PER 15 SEC ";
	static String MINUTE_SUFFIX = " PER MINUTE ";
	static String TEN_MINUTE_SUFFIX = " PER 10 MIN ";
	static String HOUR_SUFFIX = " PER 1 HOUR ";
	static String SIX_HOUR_SUFFIX = " PER 6 HOUR ";
	static String ONE_DAY_SUFFIX = " PER 1  DAY ";

	static int METRIC_RANGE = 3;
	/**
	 * Seed 0 makes every run produce the same value sequence.
	 */
	static Random random = new Random( 0 );
	
	static int metricValue = 0;

	/**
	 * Scheduled time in milliseconds since start, advanced only by main at 1000 per tick and read
	 * by pumpMetrics to pick the rate families.
	 */
	static int	millisecondCounter = 0;

	public static final String copyright = "Copyright (c) Example Software 2007   All rights reserved.";


	public static long GetCurrentTimeMilliseconds() {
		Calendar currentTime = Calendar.getInstance();

		return currentTime.getTimeInMillis();
	}

	public static void pumpMetrics( String suffix, int value ) {

		// Each suffix yields four names that differ only in the trailing recorder kind, and all
		// four are given the same value.
		String metricRateString = ROOT_PATH + "ONCE" + suffix;

		MQMetricUtil.sendNumericMetric( metricRateString + " Counter", value );
		MQMetricUtil.sendAverageMetric( metricRateString + " Average", value );
		MQMetricUtil.sendRateMetric( metricRateString + " Rate", value );
		MQMetricUtil.sendIntervalCounterMetric( metricRateString + " Interval", value );
	}

	public static void pumpMetrics( int value ) {
		pumpMetrics( SECOND_SUFFIX, value );			
		// Each period is a whole multiple of the one checked just outside it, so nesting the
		// checks loses no case: counter 600000 reaches the 10 minute family but not the hour.
		// Counter 0, the first tick, reaches every family.
		if ( ( millisecondCounter % MILLISECONDS_PER_STANDARD_INTERVAL ) == 0 ) {
			pumpMetrics( FIFTEEN_SECOND_SUFFIX, value );

			if ( ( millisecondCounter % MILLISECONDS_PER_MINUTE ) == 0 ) {
				pumpMetrics( MINUTE_SUFFIX, value );

				if ( ( millisecondCounter % MILLISECONDS_PER_10MINUTE ) == 0 ) {
					pumpMetrics( TEN_MINUTE_SUFFIX, value );

					if ( ( millisecondCounter % MILLISECONDS_PER_HOUR ) == 0 ) {
						pumpMetrics( HOUR_SUFFIX, value );

						if ( ( millisecondCounter % MILLISECONDS_PER_6HOUR ) == 0 ) {
							pumpMetrics( SIX_HOUR_SUFFIX, value );

							if ( ( millisecondCounter % MILLISECONDS_PER_DAY ) == 0 ) {
								pumpMetrics( ONE_DAY_SUFFIX, value );
							}
						}
					}
				}
			}
		}
	}

	public static void main( String[] args ) {

		MQMetricUtil.MQMetricUtilInit();

		logger = Logger.getLogger( TestDataRecorderTypes.class);

		int metricValue;

		long baseTime = GetCurrentTimeMilliseconds();
		long currentTime = baseTime;

		while ( true ) {

			logger.info( "Tick [" + ( millisecondCounter / MILLISECONDS_PER_SECOND ) + "]" + (( currentTime - baseTime ) / MILLISECONDS_PER_SECOND ) );

			// nextInt(3) gives 0 to 2, so the value is 1000, 2000 or 3000.
			metricValue = ( random.nextInt( METRIC_RANGE ) + 1 ) * 1000;

			pumpMetrics( metricValue );

			// Sleep for a second minus the time elapsed
			currentTime =  GetCurrentTimeMilliseconds();
			// Targets baseTime + counter + 1000 so ticks stay on a fixed schedule and delays do
			// not add up; e.g. counter 5000 with 5200 ms elapsed sleeps 800. A tick that overran
			// gives a non-positive value and skips the sleep.
			long sleepTime = ( 1000 + ( baseTime + millisecondCounter )) - currentTime;
			if ( sleepTime > 0 ) {
				try {
					Thread.sleep( sleepTime );
				} catch ( InterruptedException e ) {
					logger.info("MQMonitor is interrupted and is terminating.");
					break;
				}
			}
			millisecondCounter += 1000;
		}

	}

}
