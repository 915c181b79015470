/*
 * Wraps another localizer so that every lookup and formatting call is answered in one locale
 * chosen at construction, whatever locale the caller passes. Each override forwards to the wrapped
 * AStringLocalizer with the stored locale, so asking a wrapper built for German for Locale.FRENCH
 * still makes the lookup for German.
 */
package com.dorratra.util.text;

import com.dorratra.util.locale.LocaleUtils;

import java.util.Locale;

public class FixedLocaleStringLocalizer extends AStringLocalizer {

    private AStringLocalizer delegateeLocalizer;
    private Locale forLocale;
    public FixedLocaleStringLocalizer(Locale locale , IStringLocalizer localizer) {
        if (localizer == null || locale == null) {
            throw new IllegalArgumentException("Given arguments to create FixedLocaleStringLocalizer are: locale - "+ locale +", Localizer - "+ localizer);
        }
        // The delegate must be an AStringLocalizer because the forwarding calls use its
        // locale-taking getLocalizedString and getFormattedLocalizedString methods, which are not
        // part of IStringLocalizer.
        if (!(localizer instanceof AStringLocalizer)) {
            throw new IllegalArgumentException("Given localizer should be an extended type of AStringLocalizer");
        }
        delegateeLocalizer = (AStringLocalizer)localizer;
        forLocale = locale;
    }
    public static FixedLocaleStringLocalizer getFallbackLocaleLocalizer(IStringLocalizer localizer) {
        return new FixedLocaleStringLocalizer(LocaleUtils.getFallbackLocale(),localizer);
    }
    /*
     * @see com.dorratra.util.text.AStringLocalizer#getLocalizedString(java.lang.String)
     */
    protected String getLocalizedString(String aKey) {
        return delegateeLocalizer.getLocalizedString(forLocale,aKey);
    }

    /**
     * The locale argument is ignored and forLocale is used instead.
     */
    protected String getLocalizedString(Locale locale, String aKey) {
        return delegateeLocalizer.getLocalizedString(forLocale,aKey);
    }
    public String getFormattedLocalizedString(String aKey, String[] someParameters) {
        return  delegateeLocalizer.getFormattedLocalizedString(forLocale,aKey, someParameters);
    }

    public String getFormattedLocalizedString(Locale locale, String aKey, String[] someParameters) {
        return  delegateeLocalizer.getFormattedLocalizedString(forLocale,aKey, someParameters);
    }

}
