/*
 * Gives subclasses static access to localized text through one shared
 * MultipleResourceBundleStringLocalizer. The static block builds it once, when the class is
 * initialized, from a feedback channel named "Messages", this class's class loader and an empty
 * array of bundle names. Every getString overload without a Locale fills in Locale.getDefault().
 * The argument form first turns each argument into a string by its type, then hands lookup and
 * formatting to that shared localizer.
 */
package com.dorratra.util.text;

import com.dorratra.util.feedback.ApplicationFeedback;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Abstract base class for all our resource bundles.
 *
 * Most users will load resource bundles using one of
 * the static methods defined in this class.
 */
public abstract class AMessages {
    ////////////////////////////////////////////////////////////
    //              STATIC C'TOR INITIALIZATION               //
    ////////////////////////////////////////////////////////////
    protected static MultipleResourceBundleStringLocalizer localizer;
    /**
     * Still null when the static block runs, since reading the field first triggers that block, so
     * the Class.forName lookup below always runs during initialization.
     */
    static Class cachedClass;
    static {
        // Create the feedback.
        ApplicationFeedback feedback = new ApplicationFeedback("Messages");

        // Look up and cache the class whose class loader is used.
        Class c = cachedClass;
        if(c == null) {
            try {
                c= Class.forName("com.dorratra.util.text.AMessages");
            }
            catch(ClassNotFoundException e) {
                // A failed lookup becomes an Error thrown out of the static initializer, so the
                // class fails to initialize rather than running without a localizer.
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass= c;
        }
        // Create the resource bundle.
        localizer = new MultipleResourceBundleStringLocalizer(feedback, c.getClassLoader(), new String[] {});
    }

    protected AMessages() {
        this.toString();
    }

    // A missing resource is returned as its key enclosed in '!'.

    ////////////////////////////////////////////////////////////
    //                   RESOURCE LOADING                     //
    ////////////////////////////////////////////////////////////
    protected static String getString(String key) {
        return getString(Locale.getDefault(), key);
    }

    protected static String getString(Locale locale, String key) {
        try {
            return localizer.IStringLocalizer_getLocalizedString(locale,
                                                                 key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    protected static String getString(String key,
                                    Object[] args) {
        return getString(Locale.getDefault(), key, args);
    }
    
    protected static String getString(Locale locale,
                                    String key,
                                    Object[] args) {
        // Handle args.
        String[] params=  new String[args.length];
        // A null args array throws NullPointerException. A null element leaves its slot null,
        // because no branch matches it.
        for (int i =0; i < args.length; i++) {
            if (args[i] instanceof Number) {
                // Grouping follows the given locale, so 1234567 in Locale.US becomes "1,234,567".
                NumberFormat numFormat= NumberFormat.getInstance(locale);
                params[i]=  numFormat.format(args[i]).toString();
            } else if (args[i] instanceof Date) {
                // Dates use the locale's short date and short time styles together.
                DateFormat dateFormat= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                params[i]=  dateFormat.format(args[i]).toString();
            } else if (args[i] instanceof String) {
                params[i]= (String) args[i];
            } else if (args[i]!= null) {
                params[i]= args[i].toString();
            }
        }
        try {
            // Only MissingResourceException is caught here; anything else the localizer throws
            // reaches the caller.
            return localizer.IStringLocalizer_getFormattedLocalizedString(locale, key, params);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
