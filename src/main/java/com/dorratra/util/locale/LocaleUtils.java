package com.dorratra.util.locale;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Locale helpers. The base locale is the one the non-localized (default) resources are written
 * in: English.
 */
public class LocaleUtils {

    private static final Locale kFallbackLocale = Locale.ENGLISH;

    /**
     * The locale to use when a requested one has no resources of its own.
     */
    public static Locale getFallbackLocale() {
        return kFallbackLocale;
    }

    /**
     * True for no locale (null or empty) and for the base locale's language.
     */
    public static boolean isBaseLocale(String localeName) {
        // The name is taken as a language alone, so "en" and "EN" count as base but "en_US" does
        // not.
        return localeName == null || localeName.length() == 0
            || new Locale(localeName).getLanguage().equals(kFallbackLocale.getLanguage());
    }

    /**
     * The name among the available ones (such as "fr_FR", "fr"; null for the default) that best
     * fits the locale: the same language and country, else the same language, else null.
     */
    public static String bestAvailableLocale(Set availableLocaleNames, Locale locale) {
        String languageMatch = null;
        for (Iterator i = availableLocaleNames.iterator(); i.hasNext();) {
            String name = (String) i.next();
            // Null stands for the default resources and never matches.
            if (name == null) {
                continue;
            }
            // Accepts "fr-FR" as well as "fr_FR"; the name returned is the one given, not the
            // normalized form.
            String normalized = name.replace('-', '_');
            // A language and country match ends the search at once. toString includes any variant,
            // so a locale with one needs the variant too.
            if (normalized.equalsIgnoreCase(locale.toString())) {
                return name;
            }
            // If several names match the language alone, the last one met wins.
            if (normalized.equalsIgnoreCase(locale.getLanguage())) {
                languageMatch = name;
            }
        }
        return languageMatch;
    }
}
