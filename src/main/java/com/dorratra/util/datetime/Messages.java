/*
 * Supplies localized strings for the date-time package by passing every lookup to the shared
 * AMessages helper. Its static initializer adds the core error message bundle to the inherited
 * localizer. Calling any static getString here initializes the class first, so that bundle is
 * registered before the first lookup made through this class.
 */
package com.dorratra.util.datetime;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

/**
 * This class holds localizable messages from core methods.
 *
 */
public class Messages extends AMessages
{
	/**
	 * Resource bundle base name registered with the localizer; it must be visible to this class's
	 * class loader.
	 */
	private static final String BUNDLE_NAME = "com.dorratra.properties.CoreErrorMessages"; //$NON-NLS-1$

	/**
	 * Private so the class is used only through its static methods.
	 */
	private Messages()
	{
	}

    public static String getString(final String key) { return AMessages.getString(key); }

    public static String getString(final Locale locale, final String key)
    {
        return AMessages.getString(locale, key);
    }

    /**
     * Each positional overload packs its arguments into an array in order, so arg0 fills the first
     * placeholder of the message found for the key.
     */
    public static String getString(final String key, final Object arg0)
    {
        return AMessages.getString(key, new Object[] { arg0 });
    }

    public static String getString(final String key, final Object arg0, final Object arg1)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1 });
    }

    public static String getString(final String key, final Object arg0, final Object arg1, final Object arg2)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2 });
    }

    public static String getString(final String key, final Object arg0, final Object arg1, final Object arg2, final Object arg3)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3 });
    }

    public static String getString(final String key, final Object arg0, final Object arg1, final Object arg2, final Object arg3,
        final Object arg4)
    {
        return AMessages.getString(key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
    }

    /**
     * Locale overloads pack arguments the same way but look the key up for the given locale
     * instead of the default one.
     */
    public static String getString(final Locale locale, final String key, final Object arg0)
    {
        return AMessages.getString(locale, key, new Object[] { arg0 });
    }

    public static String getString(final Locale locale, final String key, final Object arg0, final Object arg1)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
    }

    public static String getString(final Locale locale, final String key, final Object arg0, final Object arg1, final Object arg2)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2 });
    }

    public static String getString(final Locale locale, final String key, final Object arg0, final Object arg1, final Object arg2, final Object arg3)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3 });
    }

    public static String getString(final Locale locale, final String key, final Object arg0, final Object arg1, final Object arg2, final Object arg3,
        final Object arg4)
    {
        return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2, arg3, arg4 });
    }

	//Static initializer
	static
	{
        // Runs once, when the class is initialized, and loads the bundle through this class's
        // loader.
        localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
	}
}
