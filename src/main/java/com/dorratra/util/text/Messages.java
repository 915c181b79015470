/*
 * Gives static access to strings from two resource bundles. When the class is initialized, it
 * registers both bundles on the localizer inherited from AMessages, and all lookups are then
 * delegated to AMessages. The common-strings bundle is registered before the error-messages
 * bundle.
 */
package com.dorratra.util.text;

import java.util.Locale;

public final class Messages extends AMessages {
    
    private static final String BUNDLE_NAME_COMMON = "com.dorratra.properties.CoreCommonStrings";
    private static final String BUNDLE_NAME_ERROR  = "com.dorratra.properties.CoreErrorMessages";

    /**
     * Caches the Class object for Messages. The first registration fills it through Class.forName,
     * so the second registration finds it already set and skips the lookup.
     */
    static Class cachedMessagesClass = null;
    static {
        // Register both bundles with the class loader that loaded this class
        MultipleResourceBundleStringLocalizer localizer = Messages.localizer; 
        Class cl = cachedMessagesClass;
        if( cl == null ) {
            try {
                cl = Class.forName("com.dorratra.util.text.Messages");
            } catch( ClassNotFoundException e ) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            cachedMessagesClass = cl;
        }
        localizer.addResourceBundle( BUNDLE_NAME_COMMON, cl.getClassLoader() );        
        localizer = Messages.localizer; 
        cl = cachedMessagesClass;
        if( cl == null ) {
            try {
                cl = Class.forName("com.dorratra.util.text.Messages");
            } catch( ClassNotFoundException e ) {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            cachedMessagesClass = cl;
        }
        localizer.addResourceBundle( BUNDLE_NAME_ERROR,  cl.getClassLoader() );
        
    }

    /**
     * Prevents instances, since all access goes through the static methods.
     */
    private Messages() {}

    public static String getString(String key) {
        return AMessages.getString(key);
    }
    
    public static String getString(Locale locale, String key) {
        return AMessages.getString(locale, key);
    }
}
