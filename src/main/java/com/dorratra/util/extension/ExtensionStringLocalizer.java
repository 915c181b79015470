package com.dorratra.util.extension;

import com.dorratra.util.text.AStringLocalizer;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.Locale;

/**
 * <code>IStringLocalizer</code> implementation that localizes strings first with an
 * <code>MultipleResourceBundleStringLocalizer</code> instance, which is expected to hold the
 * extension's resources, falling back on a fallback localizer if that localizer cannot localize a
 * specific string for whatever reason.
 * <p>
 * The additional info provided by both localizers can often yield better, if not wholly desired
 * results, relatively easily.
 * </p>
 *
 */
public final class ExtensionStringLocalizer extends AStringLocalizer {

    /**
     * Tried first for every key; a result equal to the key counts as "not localized".
     */
    private final MultipleResourceBundleStringLocalizer fExtensionLocalizer;
    private final IStringLocalizer fFallbackLocalizer;

    /**
     * Exceptional to pass it null as the extensionLocalizer because the broker should always know
     * at least something when constructing a specialized <code>IStringLocalizer</code> instance.
     * Passing a null fallback is acceptable, though not recommended, because there's not necessarily
     * any better resources to fallback on.
     * @param extensionLocalizer the non-<code>null</code> extensionLocalizer to which we will hand
     *        the responsibility of finding localized strings first.
     * @param fallbackLocalizer <code>null</code> or a localizer capable of finding suitable
     *        localized message strings by any other means, which we will fall back on
     *        for strings not successfully localized by the first localizer.
     */
    public ExtensionStringLocalizer(MultipleResourceBundleStringLocalizer extensionLocalizer,
                                     IStringLocalizer fallbackLocalizer) {
        // This assertion requires a non-null extension localizer.
        Assertion.wilyAssert(extensionLocalizer != null);
        fExtensionLocalizer = extensionLocalizer;
        fFallbackLocalizer = fallbackLocalizer;
    }

    //
    //
    // Fail over to the fallback IStringLocalizer implementation using the standard idiom.
    //
    //

    protected String getLocalizedString(String key) {
        // Uses the JVM default locale as it is at call time, not when the localizer was built.
        return getLocalizedString(Locale.getDefault(), key);
    }

    protected String getLocalizedString(Locale locale, String key) {
        String result = fExtensionLocalizer.IStringLocalizer_getLocalizedString(locale, key);
        // The key itself coming back is taken as failure, so a resource whose value equals its own
        // key still falls through to the fallback.
        if (!key.equals(result)) {
            return result;
        }
        if (fFallbackLocalizer != null) {
            return fFallbackLocalizer.IStringLocalizer_getLocalizedString(locale, key);
        }
        // With no fallback, the bare key is returned, the same signal the extension localizer
        // gives for a miss.
        return key;
    }

    public String getFormattedLocalizedString(String key, String[] parameters) {
        return getFormattedLocalizedString(Locale.getDefault(), key, parameters);
    }

    public String getFormattedLocalizedString(Locale locale, String key, String[] parameters) {
        // Formatting goes through the same miss test: if the result equals the key, the fallback
        // formats it instead.
        String result = fExtensionLocalizer.IStringLocalizer_getFormattedLocalizedString(locale, key, parameters);
        if (!key.equals(result)) {
            return result;
        }
        if (fFallbackLocalizer != null) {
            return fFallbackLocalizer.IStringLocalizer_getFormattedLocalizedString(locale, key, parameters);
        }
		return key;
    }

}
