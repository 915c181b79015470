/*
 * Pushes monitoring values to the agent's data recorders. Each call looks up a recorder by metric
 * key through DataRecorderFactory, then records to it or reinitializes it. The send methods come
 * in String and numeric forms; the String forms parse the text first, so a non-numeric value
 * throws NumberFormatException to the caller instead of being logged. Bad metric names are only
 * logged, through a logger that stays null until MQMetricUtilInit runs, so that method must be
 * called first. Two helpers escape text for XML and pause the current thread.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IllegalValueException;
import com.dorratra.introscope.agent.api.IntRateDataRecorder;
import com.dorratra.introscope.agent.api.LongAverageDataRecorder;
import com.dorratra.introscope.agent.api.LongCounterDataRecorder;
import com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder;
import com.dorratra.introscope.agent.api.StringEventDataRecorder;
import com.dorratra.org.apache.log4j.Logger;

public class MQMetricUtil {
	/**
	 * Shared by every method below and set only by MQMetricUtilInit.
	 */
	static Logger logger = null;

	public static void MQMetricUtilInit() {
		try {
			// check if agent is available. if not, exception will be thrown.
			AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {

		}
		logger = Logger.getLogger(MQMetricUtil.class);
	}

	public static void reinitializeStringMetric(String key) {
		StringEventDataRecorder stringRecorder = null;
		try {
			stringRecorder = DataRecorderFactory
					.createStringEventDataRecorder(key);
			// The recorder is fetched from the factory by key on every call and nothing is cached
			// here, so each method depends only on the key it is given.
			stringRecorder.reinitialize();
			
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}
	
	
	public static void reinitializeNumericMetric(String key) {
		LongCounterDataRecorder longCounter = null;
		try {
			longCounter = DataRecorderFactory
					.createLongCounterDataRecorder(key);
			longCounter.reinitialize();
			
		} catch (IllegalMetricNameException e) {
			// The "002: " prefix appears only on the long-counter paths, here and in
			// sendNumericMetric.
			logger.error("002: " + e.getMessage());
		}
	}
	
	public static void reinitializeAverageMetric(String key) {
		LongAverageDataRecorder aveCounter = null;
		try {
			aveCounter = DataRecorderFactory.createLongAverageDataRecorder(key);
			aveCounter.reinitialize();
			
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}
	
	public static void reinitializeRateMetric(String key) {
		IntRateDataRecorder rateCounter = null;
		try {
			rateCounter = DataRecorderFactory.createIntRateDataRecorder(key);
			rateCounter.reinitialize();
			
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}
	
	public static void reinitializeIntervalCounterMetric(String key) {
		PerIntervalCounterDataRecorder perIntervalCounter = null;
		try {
			perIntervalCounter = DataRecorderFactory
					.createPerIntervalCounterDataRecorder(key);
			perIntervalCounter.reinitialize();
			
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void sendStringMetric(String key, String value) {

		StringEventDataRecorder stringRecorder = null;
		try {
			stringRecorder = DataRecorderFactory
					.createStringEventDataRecorder(key);
			stringRecorder.recordDataPoint(value);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
		
	}

	
	public static void sendNumericMetric(String key, String value) {
		// Parsing happens outside any try, so text such as "12a", or null, throws
		// NumberFormatException to the caller; "42" becomes 42L and goes to the long overload.
		long Longvalue = Long.parseLong(value);
		sendNumericMetric(key, Longvalue);
	}
	
	
	public static void sendNumericMetric(String key, long value) {

		LongCounterDataRecorder longCounter = null;
		try {
			longCounter = DataRecorderFactory
					.createLongCounterDataRecorder(key);
			longCounter.recordCurrentValue(value);
		} catch (IllegalMetricNameException e) {
			logger.error("002: " + e.getMessage());
		}
	}

	public static void sendAverageMetric(String key, String value) {

		LongAverageDataRecorder aveCounter = null;
		// The value is parsed before the try, so a bad number escapes as NumberFormatException
		// while a bad key is only logged.
		long Longvalue = Long.parseLong(value);
		try {
			aveCounter = DataRecorderFactory.createLongAverageDataRecorder(key);
			aveCounter.recordDataPoint(Longvalue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}
	
	public static void sendAverageMetric(String key, long value) {

		LongAverageDataRecorder aveCounter = null;
		try {
			aveCounter = DataRecorderFactory.createLongAverageDataRecorder(key);
			aveCounter.recordDataPoint(value);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void sendRateMetric(String key, String value) {
		IntRateDataRecorder rateCounter = null;
		int intvalue = Integer.parseInt(value);
		// A zero count returns before any recorder is created, so "0" records nothing. Any other
		// value, negatives included, reaches recordMultipleIncidents, and an IllegalValueException
		// from it is only logged.
		if (intvalue == 0) {
			return;
		}
		try {
			rateCounter = DataRecorderFactory.createIntRateDataRecorder(key);
			rateCounter.recordMultipleIncidents(intvalue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		} catch (IllegalValueException e) {
			logger.error(e.getMessage());
		}

	}
	
	public static void sendRateMetric(String key, int intvalue) {
		IntRateDataRecorder rateCounter = null;		
		// This is the same zero skip as the String overload, without the parsing step.
		if (intvalue == 0) {
			return;
		}
		try {
			rateCounter = DataRecorderFactory.createIntRateDataRecorder(key);
			rateCounter.recordMultipleIncidents(intvalue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		} catch (IllegalValueException e) {
			logger.error(e.getMessage());
		}

	}

	public static void sendIntervalCounterMetric(String key, String value) {
		PerIntervalCounterDataRecorder perIntervalCounter = null;
		int intvalue = Integer.parseInt(value);
		// As in sendRateMetric, a zero count makes no factory or incident call.
		if (intvalue == 0) {
			return;
		}
		try {
			perIntervalCounter = DataRecorderFactory
					.createPerIntervalCounterDataRecorder(key);
			perIntervalCounter.recordMultipleIncidents(intvalue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		} catch (IllegalValueException e) {
			logger.error(e.getMessage());
		}

	}
	
	public static void sendIntervalCounterMetric(String key, int intvalue) {
		PerIntervalCounterDataRecorder perIntervalCounter = null;
		if (intvalue == 0) {
			return;
		}
		try {
			perIntervalCounter = DataRecorderFactory
					.createPerIntervalCounterDataRecorder(key);
			perIntervalCounter.recordMultipleIncidents(intvalue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		} catch (IllegalValueException e) {
			logger.error(e.getMessage());
		}

	}
	
	// return XML-escaped string with '|' and ':' replaced
	public static String replace(String str) {

		// The "&" replacement must come first; otherwise the "&" in the "&lt;" and similar
		// entities added next would be escaped a second time.
		str = str.replaceAll("&", "&amp;");
		// A null str throws NullPointerException at the first replaceAll.
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("\"", "&quot;");
		// The separator characters are swapped after escaping, and the entities use ';', so they
		// are left untouched; for example, "a<b|c:d" becomes "a&lt;b c.d".
		str = str.replace('|', ' ');
		str = str.replace(':', '.');

		return str;
	}

	// sleep millisecs time
	public static void delay(long delaytime) {
		try {
			Thread.sleep(delaytime);
		} catch (InterruptedException ex) {
			// An interrupt ends the sleep early; the stack trace is printed and the method then
			// returns normally.
			ex.printStackTrace();
		}
	}
}
