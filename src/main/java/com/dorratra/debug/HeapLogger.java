/*
 * Runs as a named background thread that appends the JVM's heap bytes in use to a log file at a
 * fixed interval, one timestamped line per sample. The constructor reads the log path and interval
 * from indexed properties under a caller-given key prefix. It then opens the file for appending
 * with autoflush and writes a start marker. startLeakHunter begins the loop in run. Verbose
 * echoing of each sample to standard error is set by a system property, not by the indexed
 * properties.
 */
package com.dorratra.debug;

import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.utilities.properties.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class HeapLogger extends Thread {

	public static final String kHeapLoggerPrefix = "Debug";
	/**
	 * These suffixes are appended to the constructor's keyPrefix; for example, prefix "Debug" plus
	 * the path suffix gives the key Debug.leakhunter.logPath.
	 */
	public static final String kHeapLoggerSuffix = ".leakhunter.enable";
	public static final String kHeapLoggerIntervalInMillisSuffix = ".leakhunter.intervalInMillis";
	public static final String kHeapLoggerLogFilePathSuffix = ".leakhunter.logPath";

	/**
	 * Fallbacks used when a key is absent: 15 seconds between samples, and a relative file name
	 * that resolves against the working directory.
	 */
	private static final int kDefaultIntervalInMillis = 15000;
	private static final String kDefaultLogFilePath = "memusage.txt";
	private static final String kVerboseSystemProperty = "com.dorratra.memorylogger.verbose";
	private static final boolean kVerboseDefaultValue = false;
	private static final String kThreadName = "Memory Logger";
	private static final String kModulePrefix = "[MemoryLogger] ";

	private static final String kExceptionSeparator = ": ";

	private static final boolean kAppendToFile = true;
	private static final boolean kAutoflushStream = true;

	private Runtime fRuntime;
	private DateFormat fFormatter;
	private Date fDate;
	private PrintWriter fLogWriter;

	private long fIntervalInMillis;
	private boolean fIsVerbose;

	private static void info(String message) {
		feedback(System.err, message);
	}

	private static void error(String message) {
		feedback(System.err, message);
	}

	private static void error(String message, Throwable t) {
		feedback(System.err, new StringBuffer(String.valueOf(message)).append(kExceptionSeparator).append(t).toString());
		t.printStackTrace(System.err);
	}

	private static void feedback(PrintStream stream, String message) {
		stream.println(new StringBuffer(kModulePrefix).append(message).toString());
	}

	public HeapLogger(IndexedProperties properties, String keyPrefix) throws IOException {
		super(kThreadName);
		String logPath = properties.getProperty(new StringBuffer(String.valueOf(keyPrefix)).append(kHeapLoggerLogFilePathSuffix)
				.toString(), kDefaultLogFilePath);
		File logFile = new File(logPath);

		int interval = properties.getIntProperty(new StringBuffer(String.valueOf(keyPrefix))
				.append(kHeapLoggerIntervalInMillisSuffix).toString(), kDefaultIntervalInMillis);
		fIntervalInMillis = interval;

		fRuntime = Runtime.getRuntime();
		fFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		fDate = new Date();

		fIntervalInMillis = properties.getIntProperty(new StringBuffer(String.valueOf(keyPrefix))
				.append(kHeapLoggerIntervalInMillisSuffix).toString(), kDefaultIntervalInMillis);
		fIsVerbose = getBooleanSystemProperty(kVerboseSystemProperty, kVerboseDefaultValue);
		// The writer must be open before writeMarker, which prints through fLogWriter; if the file
		// cannot be opened, the IOException escapes the constructor.
		fLogWriter = openLog(logFile);
		writeMarker(System.currentTimeMillis(), Messages.getString("HeapLogger.MemoryTraceStartedMsg_Log"));
	}

	public void startLeakHunter() {
		start();
	}

	private static boolean getBooleanSystemProperty(String key, boolean defaultValue) {
		boolean returnValue;

		try {
			String value = System.getProperty(key);
			if (value == null) {
				returnValue = defaultValue;
			} else {
				// Boolean.valueOf yields true only for "true" in any letter case; any other text
				// gives false, not the default.
				returnValue = Boolean.valueOf(value).booleanValue();
			}
		} catch (NumberFormatException e) {
			error(Messages.getString("HeapLogger.InvalidPropertyValueMsg_Log", key, Boolean.valueOf(defaultValue)));
			returnValue = defaultValue;
		}

		return returnValue;
	}

	private PrintWriter openLog(File logFile) throws IOException {
		return new PrintWriter(new FileOutputStream(logFile.getPath(), kAppendToFile), kAutoflushStream);
	}

	private boolean isVerbose() {
		return fIsVerbose;
	}

	/**
	 * Bytes in use are the committed heap minus its free part; for example, 64 MB total with 20 MB
	 * free gives 46137344.
	 */
	private long getBytesInUse() {
		long totalMem = fRuntime.totalMemory();
		long freeMem = fRuntime.freeMemory();
		return totalMem - freeMem;
	}

	private void recordMemoryUsage() {
		long time = System.currentTimeMillis();
		long value = getBytesInUse();
		writeMemoryUsage(time, value);
	}

	/**
	 * Synchronized because fDate and fFormatter are shared mutable objects, and DateFormat is not
	 * thread-safe.
	 */
	private synchronized String getDateString(long time) {
		fDate.setTime(time);
		String dateString = fFormatter.format(fDate);
		return dateString;
	}

	private void writeMarker(long time, String message) {
		fLogWriter.print(getDateString(time));
		fLogWriter.print("\t");
		fLogWriter.println(message);
	}

	/**
	 * Each line is the date, a tab, then the byte count.
	 */
	private void writeMemoryUsage(long time, long value) {
		String dateString = getDateString(time);

		fLogWriter.print(dateString);
		fLogWriter.print("\t");
		fLogWriter.println(value);
		if (isVerbose()) {
			info(new StringBuffer(String.valueOf(dateString)).append(Messages.getString("HeapLogger.MemoryUsageMsg_Log")).append(value)
					.toString());
		}
	}

	private void waitForNextInterval() {
		try {
			// An interrupt ends the wait early and is only logged, so run takes the next sample at
			// once.
			Thread.sleep(fIntervalInMillis);
		} catch (InterruptedException ie) {
			error(Messages.getString("HeapLogger.MeasuringThreadInterruptedMsg_Log"), ie);
		}
	}

	/**
	 * There is no exit condition. A Throwable from a sample is logged, which skips that
	 * iteration's wait before the loop retries.
	 */
	public void run() {
		while (true) {
			try {
				recordMemoryUsage();
				waitForNextInterval();
			} catch (Throwable t) {
				error(Messages.getString("HeapLogger.RecordMemoryUsageError_Log"), t);
			}
		}
	}
}
