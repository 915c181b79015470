package com.dorratra.util.text;

import java.util.Locale;

/**
 * Message that can turn itself into text for a given localizer and locale.
 */
public interface ILocalizableMessage {
    /**
     * Converts this message into a human readable text.
     * 
     * @param    stringLocalizer    the resource bundle which holds the
     *                              localized Strings
     * @param    locale             the designated locale in which the message
     *                              is to be converted
     * @return                      the converted human readable message
     */
    String ILocalizableMessage_getLocalizedMessage(IStringLocalizer stringLocalizer, Locale locale);
    
    /**
     * Converts this message into a human readable text.
     * The message will be converted to the default locale!
     * 
     * @param    stringLocalizer    the resource bundle which holds the
     *                              localized Strings
     * @return                      the converted human readable message
     */
    String ILocalizableMessage_getLocalizedMessage(IStringLocalizer stringLocalizer);
}
