/*
 * Static access to localized strings from one resource bundle. The static initializer registers
 * that bundle with the inherited localizer when the class is initialized, so the first static call
 * here triggers registration. Each getString overload wraps its arguments in an Object array and
 * delegates to AMessages.
 */
package com.dorratra.introscope.common15.properties;

import com.dorratra.util.text.AMessages;

import java.util.Locale;

public class Messages extends AMessages
{
  private static final String BUNDLE_NAME = "com.dorratra.introscope.common15.properties.messages";
  
  
  static {
    localizer.addResourceBundle(BUNDLE_NAME, Messages.class.getClassLoader());
  }
  
  
  private Messages()
  {
  }
  
  
  public static String getString(final String key)
  {
    return AMessages.getString(key);
  }
  
  
  public static String getString(final Locale locale, final String key)
  {
    return AMessages.getString(locale, key);
  }
  
  
  public static String getString(final String key, Object arg0)
  {
    return AMessages.getString(key, new Object[] {arg0});
  }
  
  
  public static String getString(final String key, Object arg0, Object arg1)
  {
    return AMessages.getString(key, new Object[] {arg0, arg1});
  }
  
  
  public static String getString(final Locale locale, final String key, Object arg0)
  {
    return AMessages.getString(locale, key, new Object[] {arg0});
  }
  
  
  //-------------------------
  //getInt
  //-------------------------
  public static int getInt(final String key) 
  {
    // Parses the looked-up text, so a non-numeric value throws NumberFormatException. getLong
    // behaves the same way for long values.
    return Integer.parseInt(getString(key));
  }
  
  //-------------------------
  //getLong
  //-------------------------
  public static long getLong(final String key) 
  {
    return Long.parseLong(getString(key));
  }
}
