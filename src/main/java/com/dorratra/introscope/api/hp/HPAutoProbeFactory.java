package com.dorratra.introscope.api.hp;

import hp.javatools.bytecode.Preprocessor;

/**
 * Contains methods to create instances of Preprocessor for use on HP
 */
public class HPAutoProbeFactory {
	
	
	/**
	 * The parameters string is ignored; each call builds a new HPAutoProbe.
	 */
	public static Preprocessor createPreprocessor(final String parameters) {
		return new HPAutoProbe();
	}
}
