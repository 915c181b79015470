package com.dorratra.util.format;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * Class that deals with multi-locale messages.
 * 
 */
public class Messages extends AMessages {

    private static final String BUNDLE_NAME = "com.dorratra.util.format.messages"; //$NON-NLS-1$

    static {
        // The bundle is registered once when the class loads, before any getString call can use
        // it.
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private Messages() {
    }

    /**
     * Get a localized message.
     * 
     * @param key The key for the message
     * @return A message for the default locale
     */
    public static String getString(String key) {
        return AMessages.getString(key);
    }

    /**
     * Get a localized message.
     * 
     * @param locale The locale
     * @param key The key for the message
     * @return A message for the specified locale
     */
    public static String getString(Locale locale, String key) {
        return AMessages.getString(locale, key);
    }

    /**
     * Get a localized and formatted message.
     * 
     * @param key The key for the message
     * @param arg0 Arg for formatting
     * @return The formatted message
     */
    public static String getString(String key, Object arg0) {
        // Each single-argument call wraps its values in an array for the shared AMessages
        // formatter.
        return AMessages.getString(key, new Object[] {arg0});
    }

    /**
     * Get a localized and formatted message.
     * 
     * @param key the key for the message
     * @param arg0 arg for formatting
     * @param arg1 arg for formatting
     * @return The formatted message
     */
    public static String getString(String key, Object arg0, Object arg1) {
        return AMessages.getString(key, new Object[] {arg0, arg1});
    }

    /**
     * Get a localized and formatted message.
     * 
     * @param key the key for the message
     * @param arg0 arg for formatting
     * @param arg1 arg for formatting
     * @param arg2 arg for formatting
     * @return The formatted message
     */
    public static String getString(String key, Object arg0, Object arg1, Object arg2) {
        return AMessages.getString(key, new Object[] {arg0, arg1, arg2});
    }

    /**
     * Get a localized and formatted message.
     * 
     * @param locale The locale
     * @param key the key for the message
     * @param arg0 arg for formatting
     * @return The formatted message
     */
    public static String getString(Locale locale, String key, Object arg0) {
        return AMessages.getString(locale, key, new Object[] {arg0});
    }

    /**
     * Get a localized and formatted message.
     * 
     * @param locale The locale
     * @param key the key for the message
     * @param arg0 arg for formatting
     * @param arg1 arg for formatting
     * @return The formatted message
     */
    public static String getString(Locale locale, String key, Object arg0, Object arg1) {
        return AMessages.getString(locale, key, new Object[] {arg0, arg1});
    }

    /**
     * Get a localized and formatted message.
     * 
     * @param locale The locale
     * @param key the key for the message
     * @param arg0 arg for formatting
     * @param arg1 arg for formatting
     * @param arg2 arg for formatting
     * @return The formatted message
     */
    public static String getString(Locale locale, String key, Object arg0, Object arg1, Object arg2) {
        return AMessages.getString(locale, key, new Object[] {arg0, arg1, arg2});
    }
}
