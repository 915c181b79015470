package com.dorratra.util.text;

/**
 * An exception whose user message can be localized.
 */
public interface ILocalizableException {

    /**
     * @return the message to show a user, localizable through an IStringLocalizer; may be null.
     */
    ILocalizableMessage ILocalizableException_getLocalizableMessage();
}
