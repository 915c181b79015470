package com.dorratra.util.text;

import java.io.Serializable;
import java.util.Locale;

/**
 * A simple class that implements a localizable message based on a
 * single message key.
 * 
 */
public class SimpleLocalizableMessage implements ILocalizableMessage, Serializable {

	// Version number for serialization
	private static final long serialVersionUID = 1010591768381890918L;
	
	/**
	 * This is the only serialized state: the key, not the resolved text. The message is localized
	 * again for each reader.
	 */
	private final String fMessageKey;
	
	/**
	 * Main constructor.
	 * 
	 * @param messageKey The message key to use to get the localized messages.
	 */
	public SimpleLocalizableMessage(String messageKey) {
		
		fMessageKey = messageKey;
	}
	
	/**
	 * Main implementation.
	 * 
	 * @param localizer The localizer used to get the string.
	 */
	public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer) {
		
		// The JVM default locale is read at call time, so a change to it affects later calls.
		return ILocalizableMessage_getLocalizedMessage(localizer, Locale.getDefault());
	}
	
	/**
	 * Main implementation. 
	 * Sets the locale to retrieve localized message in.
	 * 
	 * @param localizer The localizer used to get the string.
	 * @param locale The locale to use when looking up the localized string.
	 */
	public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer, Locale locale) {
		
		return localizer.IStringLocalizer_getLocalizedString(locale, fMessageKey);
	}
}
