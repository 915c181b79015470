/*
 * Checked exception, extending Throwable directly, with an optional message.
 */
package com.dorratra.powerpack.oracle.util;

public class MapParsingException extends Throwable {

	public MapParsingException() {
		super();
	}

	public MapParsingException(String aString) {
		super(aString);
	}

}
