package com.dorratra.introscope.agent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetricPathUtils {

	// ^\ = starts with a metric separator
	// ^\|.* = path starting with a metric separator
	// \|$ = ends with a metric separator
	// .*:.* = contains a path separator
	// .*\|\|+.* = contains a sequence of two or more metric separators
	// ^\|.*|.*\|$|.*:.*|.*\|\|+.* = starts or ends with a metric separator, contains a path separator or contains
	//                                a sequence of two or more metric separators
	private static final Pattern sInvalidMetricPathPattern = Pattern.compile("^\\|.*|.*\\|$|.*:.*|.*\\|\\|+.*");
	/**
	 * Matches a leading '|', a trailing '|', or any ':'. Interior runs of '|' are handled by the
	 * next pattern.
	 */
	private static final Pattern sInvalidCharPattern = Pattern.compile("^\\||\\|$|:");
	private static final Pattern sMultipleSegmentSeparatorSequencePattern = Pattern.compile("\\|\\|+");
	
	/**
	 * matches() requires the whole string to fit one alternative. An empty path fits none, so it
	 * counts as valid.
	 */
	public static boolean isValidMetricPath(String metricPath) {
		Matcher invalidMetricPathMatcher = sInvalidMetricPathPattern.matcher(metricPath);
		return !invalidMetricPathMatcher.matches();
	}
	
	/**
	 * Order matters: edge bars and colons become '%' before runs of '|' collapse. For example,
	 * "|a||b:c|" becomes "%a||b%c%" and then "%a|b%c%".
	 */
	public static String convertToValidMetricPath(String metricPath) {
		Matcher invalidCharMatcher = sInvalidCharPattern.matcher(metricPath);
		String withoutInvalidChars = invalidCharMatcher.replaceAll("%");
		Matcher mutipleSegmentSeparatorSequenceMatcher = sMultipleSegmentSeparatorSequencePattern.matcher(withoutInvalidChars);
		return mutipleSegmentSeparatorSequenceMatcher.replaceAll("|");
	}

}
