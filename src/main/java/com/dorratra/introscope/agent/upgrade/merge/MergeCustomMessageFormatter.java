package com.dorratra.introscope.agent.upgrade.merge;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each merge log record as its message alone on one line, for the console and the merge
 * log file.
 */
public class MergeCustomMessageFormatter extends Formatter {

	/**
	 * This is read once when the class loads. Every record ends with the platform line separator.
	 */
	private static final String kNewline = System.getProperty("line.separator");

	public String format(LogRecord record) {
		// formatMessage fills in the record's parameters and localizes the message before the
		// newline is added.
		return new StringBuilder(formatMessage(record)).append(kNewline).toString();
	}
}
