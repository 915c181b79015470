package com.dorratra.util.text;

import java.util.Locale;

/**
 * An IStringLocalizer returns resource messages given the locale and the resource message key.
 */
public interface IStringLocalizer {

    /**
     * Returns the resource message given the key. It searches the message in auto detected locale.
     * @param key   resource message key
     * @return      resource message, if not found with the given key, returns the key instead. 
     */
    String IStringLocalizer_getLocalizedString(String key);
    /**
     * Returns the resource message given the key and locale.
     * @param key       resource message key
     * @return          resource message, if not found with the given key, returns the key instead.
     */
    String IStringLocalizer_getLocalizedString(Locale locale, String key);
    
    /**
     * Returns the resource messages given the keys.  It searches the message with auto detection of
     * locales and returns values. If no message found with given key, returns it instead in list
     * respectively.
     * @param keys      resource keys.
     * @return          resource messages(same length of keys array), if not found with the given key, returns the key instead in it's position
     */
    String[] IStringLocalizer_getLocalizedStrings(String [] keys);
    
    /**
     * Returns the resource messages given the locale and keys.  It searches the message with given
     * locale and returns values. If no message found with given key, returns it instead in list
     * respectively.
     * @param locale    the locale  of the returning keys.
     * @param keys      resource keys.
     * @return          resource messages(same length of keys array), if not found with the given key, returns the key instead in it's position
     */
    String[] IStringLocalizer_getLocalizedStrings(Locale locale,String [] keys);
    
    /**
     * Returns the formatted resource message given the key and parameters. Attaches the given
     * parameters to the retrieved resource message. Here each parameter will be localized at time of
     * formatting message.  It searches the message in auto detected locale.
     * @param aKey             message key
     * @param parameters       parameters to be attached to the message
     * @return      formatted resource message, if not found with the given key, returns the key instead. 
     */
    String IStringLocalizer_getFormattedLocalizedString(String aKey, 
                                                        String[] parameters);

    /**
     * Returns the formatted resource message given the key and parameters. Attaches the given
     * parameters to the retrieved resource message. Here each parameter will be localized at time of
     * formatting message. It searches the message with given locale and returns values. If no message
     * found with given key, returns it instead.
     * @param locale  locale   of the message
     * @param key               message key
     * @param parameters       parameters to be attached to the message
     * @return      formatted resource message, if not found with the given key, returns the key instead. 
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale, 
                                                        String key, 
                                                        String[] parameters);
    
    /**
     * Returns the formatted resource message given the key and parameters. Attaches the given
     * parameters to the retrieved resource message. Here each parameter will be localized or not at
     * time of formatting message, based on boolean value.  It searches the message in auto detected
     * locale.
     * @param aKey             message key
     * @param someParameters   parameters to be attached to the message
     * @return      formatted resource message, if not found with the given key, returns the key instead. 
     */
    String IStringLocalizer_getFormattedLocalizedString(String aKey, 
                                                        String[] someParameters, 
                                                        boolean[] someBooleans);
    
    /**
     * Returns the formatted resource message given the key and parameters. Attaches the given
     * parameters to the retrieved resource message. Here each parameter will be localized or not at
     * time of formatting message, based on boolean value. It searches the message with given locale
     * and returns values. If no message found with given key, returns it instead.
     * @param locale  locale   of the message
     * @param key               message key
     * @param someParameters   parameters to be attached to the message
     * @return      formatted resource message, if not found with the given key, returns the key instead. 
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale, 
                                                        String key, 
                                                        String[] someParameters, 
                                                        boolean[] someBooleans);
    
    /**
     * Form for parameters that are not Strings: each one is inserted as its String.valueOf text.
     * Uses the auto-detected locale.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key,
                                                        Object... parameters);

    /**
     * Single-parameter shorthand for the array form, searched in the auto-detected locale. The
     * parameter is inserted as given.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne);
    
    /**
     * Single-parameter shorthand using the given locale. The parameter is inserted as given.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale, 
                                                        String key, 
                                                        String parameterOne);
    
    /**
     * Single-parameter form in which localizeParameterOne decides whether parameterOne is treated
     * as a key and localized or inserted verbatim. Uses the auto-detected locale.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        boolean localizeParameterOne);
    
    /**
     * The same as the previous form, but with an explicit locale that is used both for the message
     * and for any localized parameter.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale, 
                                                        String key, 
                                                        String parameterOne, 
                                                        boolean localizeParameterOne);
    
    /**
     * Two-parameter shorthand using the auto-detected locale. Parameters fill placeholders in
     * argument order and are inserted verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        String parameterTwo);
    
    /**
     * Two-parameter shorthand with an explicit locale. Parameters are inserted verbatim in
     * argument order.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale, 
                                                        String key, 
                                                        String parameterOne, 
                                                        String parameterTwo);
    
    /**
     * Two-parameter form in which each boolean follows its parameter and controls only that
     * parameter's localization. Uses the auto-detected locale.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        boolean localizeParameterOne, 
                                                        String parameterTwo, 
                                                        boolean localizeParameterTwo);

    /**
     * Two-parameter form with per-parameter localization flags and an explicit locale.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale, 
                                                        String key, 
                                                        String parameterOne, 
                                                        boolean localizeParameterOne, 
                                                        String parameterTwo, 
                                                        boolean localizeParameterTwo);

    /**
     * Three-parameter shorthand using the auto-detected locale. All parameters are verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree);
    
    /**
     * Three-parameter shorthand with an explicit locale. All parameters are verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                        String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree);

    /**
     * Three-parameter form with a localization flag after each parameter. Uses the auto-detected
     * locale.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        boolean localizeParameterOne, 
                                                        String parameterTwo,  
                                                        boolean localizeParameterTwo,
                                                        String parameterThree, 
                                                        boolean localizeParameterThree);

    /**
     * Three-parameter form with per-parameter localization flags and an explicit locale.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale, 
                                                        String key, 
                                                        String parameterOne, 
                                                        boolean localizeParameterOne, 
                                                        String parameterTwo,  
                                                        boolean localizeParameterTwo,
                                                        String parameterThree, 
                                                        boolean localizeParameterThree);

    
    /**
     * Four-parameter shorthand using the auto-detected locale. All parameters are verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree,
                                                        String parameterFour);
    
    /**
     * Four-parameter shorthand with an explicit locale. All parameters are verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                        String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree,
                                                        String parameterFour);

    /**
     * Four-parameter form with a localization flag after each parameter. Uses the auto-detected
     * locale.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        boolean localizeParameterOne,
                                                        String parameterTwo,  
                                                        boolean localizeParameterTwo,
                                                        String parameterThree, 
                                                        boolean localizeParameterThree,
                                                        String parameterFour,  
                                                        boolean localizeParameterFour);

    /**
     * Four-parameter form with per-parameter localization flags and an explicit locale.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                        String key, 
                                                        String parameterOne, 
                                                        boolean localizeParameterOne,
                                                        String parameterTwo,  
                                                        boolean localizeParameterTwo,
                                                        String parameterThree, 
                                                        boolean localizeParameterThree,
                                                        String parameterFour,  
                                                        boolean localizeParameterFour);

    
    
    /**
     * Five-parameter shorthand using the auto-detected locale. Parameters are verbatim and follow
     * argument order.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree,
                                                        String parameterFour,
                                                        String parameterFive);
    
    /**
     * Five-parameter shorthand with an explicit locale. All parameters are verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                        String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree,
                                                        String parameterFour,
                                                        String parameterFive);
    
    /**
     * Six-parameter shorthand using the auto-detected locale. All parameters are verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree,
                                                        String parameterFour,
                                                        String parameterFive,
                                                        String parameterSix);
    
    /**
     * Six-parameter shorthand with an explicit locale. All parameters are verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                        String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree,
                                                        String parameterFour,
                                                        String parameterFive,
                                                        String parameterSix);
    

    /**
     * Seven-parameter shorthand using the auto-detected locale. It has no flagged variant, so all
     * seven are inserted verbatim.
     */
    String IStringLocalizer_getFormattedLocalizedString(String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree,
                                                        String parameterFour,
                                                        String parameterFive,
                                                        String parameterSix,
                                                        String parameterSeven);
    
    /**
     * Seven-parameter shorthand with an explicit locale. All seven parameters are inserted
     * verbatim. As with every overload here, a missing key returns the key itself.
     */
    String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                        String key, 
                                                        String parameterOne, 
                                                        String parameterTwo,
                                                        String parameterThree,
                                                        String parameterFour,
                                                        String parameterFive,
                                                        String parameterSix,
                                                        String parameterSeven);
}
