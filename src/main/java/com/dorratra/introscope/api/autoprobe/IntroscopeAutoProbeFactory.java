/*
 * Builds IntroscopeAutoProbe instances from a Hashtable of options. Each of the four option names
 * works as a flag by the presence of its key alone; the value mapped to it is never read. A null
 * table leaves all four flags false. Any exception during construction is rethrown as
 * AutoProbeCreationFailedException.
 */
package com.dorratra.introscope.api.autoprobe;

import java.util.Hashtable;

/**
 * Contains methods to create instances of IntroscopeAutoProbe.
 */
public abstract class IntroscopeAutoProbeFactory {
	
	public static final String DISABLE = "DISABLE";
	public static final String RETURN_NULL_ON_NO_CHANGE = "RETURN_NULL_ON_NO_CHANGE";
	public static final String USE_SYSTEM_ERROR_ONLY = "USE_SYSTEM_ERROR_ONLY";
	public static final String REPORT_API_USAGE_ERRORS = "REPORT_API_USAGE_ERRORS";

	
	/**
	 * Being private, this constructor leaves the class usable only through its static factory
	 * method.
	 */
	private IntroscopeAutoProbeFactory() {
		// prevent construction.
	}
	
	private static boolean isDisabled(final Hashtable parameters) {
		if (parameters != null) {
			return parameters.containsKey(DISABLE);
		}
		return false;
	}
	
	private static boolean shouldReturnNullOnNoChange(final Hashtable parameters) {
		if (parameters != null) {
			return parameters.containsKey(RETURN_NULL_ON_NO_CHANGE);
		}
		return false;
	}
	
	private static boolean shouldUseSystemErrorOnly(final Hashtable parameters) {
		if (parameters != null) {
			return parameters.containsKey(USE_SYSTEM_ERROR_ONLY);
		}
		return false;
	}
	
	private static boolean shouldReportAPIErrors(final Hashtable parameters) {
		if (parameters != null) {
			return parameters.containsKey(REPORT_API_USAGE_ERRORS);
		}
		return false;
	}
	
	/**
	 * Example: a table holding only the key DISABLE, mapped to any value, yields a probe with
	 * disabled true and the other three flags false.
	 */
	public static IntroscopeAutoProbe createIntroscopeAutoProbe(final Hashtable parameters) throws AutoProbeCreationFailedException {
		try {
			final boolean disabled = isDisabled(parameters);
			final boolean returnNullOnNoChange = shouldReturnNullOnNoChange(parameters);
			final boolean useSystemErrorOnly = shouldUseSystemErrorOnly(parameters);
			final boolean reportAPIErrors = shouldReportAPIErrors(parameters);
			return new IntroscopeAutoProbeImpl(disabled, returnNullOnNoChange, useSystemErrorOnly, reportAPIErrors);
		}
		catch (Exception e) {
			// Only the message is carried over; the original exception is not attached as a cause.
			throw new AutoProbeCreationFailedException(e.getMessage());
		}
		
	}
}
