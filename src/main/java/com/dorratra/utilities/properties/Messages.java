package com.dorratra.utilities.properties;

import com.dorratra.util.text.AMessages;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.util.Locale;

public class Messages extends AMessages {

  final private static String BUNDLE_NAME = "com.dorratra.utilities.properties.messages"; //$NON-NLS-1$

  static Class messagesClass;
  static { // static initializer used to force the content of properties bundle to be in AMessages Localizer cache
    // The static block registers this package's bundle with the shared AMessages localizer, so any
    // key lookup made after the class loads also searches this bundle.
    MultipleResourceBundleStringLocalizer bundleLocalizer = localizer;
    // messagesClass is only assigned here, so the lookup below always runs once, when the class
    // initializes.
    Class theClass = messagesClass;
    if (theClass == null) {
      try {
        theClass = Class.forName("com.dorratra.utilities.properties.Messages");
      }
      catch (final ClassNotFoundException e) {
        // Rethrown as an Error because a static initializer cannot throw a checked exception; the
        // class then fails to load.
        throw new NoClassDefFoundError(e.getMessage());
      }
      messagesClass = theClass;
    }
    // The bundle is resolved with this class's loader so the properties file is found beside this
    // class rather than beside AMessages.
    bundleLocalizer.addResourceBundle(BUNDLE_NAME, theClass.getClassLoader());
  }

  // =============
  // CONSTRUCTOR
  // =============
  private Messages() {
    // CANNOT BE INSTANTIATED. ONLY STATIC METHODS ALLOWED.
  }

  // =================
  // PUBLIC methods
  // =================

  /**
   * Returns the string from the definitions with the key specified
   *
   * @param key
   *          the key in the definitions
   * @return the value in the definitions for this key
   */
  public static String getString(final String key) {
    // Delegates to AMessages; the result depends on every bundle registered with the shared
    // localizer, not only this one.
    return AMessages.getString(key);
  }

  /**
   * Returns the string from the definitions for the Locale with the key specified
   *
   * @param locale
   *          the locale to look the key up for
   * @param key
   *          the key in the definitions
   * @return the value in the definitions for this key
   */
  public static String getString(final Locale locale, final String key) {
    return AMessages.getString(locale, key);
  }

  /**
   * Returns the string from the definitions with the key specified, and inserts parameters in the resulting String
   * value.
   *
   * @param key
   *          the key in the definitions
   * @param arg0
   *          first parameter
   * @return the value in the definitions for this key
   */
  public static String getString(final String key, final Object arg0) {
    // The argument is wrapped in an array to use the array form of AMessages.getString; a null
    // arg0 still becomes a one-element array.
    return AMessages.getString(key, new Object[] { arg0 });
  }

  /**
   * Same of method above in using 2 parameters.
   *
   * @param key
   *          the key in the definitions
   * @param arg0
   *          first parameter
   * @param arg1
   *          second parameter
   * @return the value (localized) in the definitions for this key
   */
  public static String getString(final String key, final Object arg0, final Object arg1) {
    return AMessages.getString(key, new Object[] { arg0, arg1 });
  }

  /**
   * Same of method above in using 3 parameters.
   *
   * @param key
   *          the key in the definitions
   * @param arg0
   *          first parameter
   * @param arg1
   *          second parameter
   * @param arg2
   *          third parameter
   * @return the value (localized) in the definitions for this key
   */
  public static String getString(final String key, final Object arg0, final Object arg1, final Object arg2) {
    return AMessages.getString(key, new Object[] { arg0, arg1, arg2 });
  }

  /**
   * Returns the string from the definitions for the Locale with the key specified
   *
   * @param locale
   *          the locale to look the key up for
   * @param key
   *          the key in the definitions
   * @param arg0
   *          first parameter
   * @return the value (localized) in the definitions for this key
   */
  public static String getString(final Locale locale, final String key, final Object arg0) {
    // Same as the keyed form, but with the lookup made for the given locale instead of the default
    // one.
    return AMessages.getString(locale, key, new Object[] { arg0 });
  }

  /**
   * Returns the string from the definitions for the Locale with the key specified
   *
   * @param locale
   *          the locale to look the key up for
   * @param key
   *          the key in the definitions
   * @param arg0
   *          first parameter
   * @param arg1
   *          second parameter
   * @return the value (localized) in the definitions for this key
   */
  public static String getString(final Locale locale, final String key, final Object arg0, final Object arg1) {
    return AMessages.getString(locale, key, new Object[] { arg0, arg1 });
  }

  /**
   * Returns the string from the definitions for the Locale with the key specified
   *
   * @param locale
   *          the locale to look the key up for
   * @param key
   *          the key in the definitions
   * @param arg0
   *          first parameter
   * @param arg1
   *          second parameter
   * @param arg2
   *          third parameter
   * @return the value (localized) in the definitions for this key
   */
  public static String getString(final Locale locale, final String key, final Object arg0, final Object arg1,
                                 final Object arg2) {
    return AMessages.getString(locale, key, new Object[] { arg0, arg1, arg2 });
  }
}
