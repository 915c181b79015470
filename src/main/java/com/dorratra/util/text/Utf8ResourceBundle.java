package com.dorratra.util.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads properties resource bundles whose files are encoded in UTF-8 rather than ISO-8859-1.
 * Lookup, locale fallback and caching are those of ResourceBundle.getBundle.
 */
public final class Utf8ResourceBundle {

    private static final ResourceBundle.Control kUtf8Control = new Utf8Control();

    private Utf8ResourceBundle() {}

    /**
     * Loads through the class loader of this class, or the system class loader when this class
     * sits on the boot class path.
     * @throws java.util.MissingResourceException if no bundle of that name is found.
     */
    public static ResourceBundle getBundle(String baseName, Locale locale) {
        // getClassLoader is null for a class on the boot class path, and getBundle throws
        // NullPointerException for a null loader.
        ClassLoader loader = Utf8ResourceBundle.class.getClassLoader();
        return getBundle(baseName, locale, loader != null ? loader : ClassLoader.getSystemClassLoader());
    }

    /**
     * @throws java.util.MissingResourceException if no bundle of that name is found.
     */
    public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader) {
        return ResourceBundle.getBundle(baseName, locale, loader, kUtf8Control);
    }

    /**
     * Reads only the properties format, decoding each file as UTF-8.
     */
    private static class Utf8Control extends ResourceBundle.Control {

        public List getFormats(String baseName) {
            // Properties only, so a class-based bundle of the same name is never tried.
            return FORMAT_PROPERTIES;
        }

        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
            // For example, base name "msgs" with Locale.GERMANY becomes "msgs_de_DE.properties",
            // with dots in the base name turned into slashes.
            InputStream in = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
            // Null tells getBundle that this candidate does not exist, so it moves on to the next
            // fallback locale.
            if (in == null) {
                return null;
            }
            try {
                return new PropertyResourceBundle(new InputStreamReader(in, "UTF-8"));
            } finally {
                // Closed even when parsing fails, so a malformed file does not leak the stream.
                in.close();
            }
        }
    }
}
