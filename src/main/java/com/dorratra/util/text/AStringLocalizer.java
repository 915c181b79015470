/*
 * Implements the wide IStringLocalizer call surface on top of abstract hooks that subclasses
 * supply. Every overload without a Locale fills in Locale.getDefault() and forwards to its Locale
 * form. The fixed-arity forms pack their strings into arrays. The forms with boolean flags first
 * replace each flagged parameter with its own localized text. As a result, plain lookups in this
 * class end in getLocalizedString(Locale, String), and formatted lookups end in
 * getFormattedLocalizedString(Locale, String, String[]). A static helper rewrites text into an
 * upper-case, underscore-spaced form, with a separate marker for a lookup that came back as its
 * own key.
 */
package com.dorratra.util.text;

import java.util.Locale;

////////////////////////////////////////////////////////////
//                     AStringLocalizer                   //
////////////////////////////////////////////////////////////

public abstract class AStringLocalizer implements IStringLocalizer {
    ////////////////////////////////////////////////////////////
    //                        CONSTANTS                       //
    ////////////////////////////////////////////////////////////
    
    /**
     * Switch for debugging localized strings.
     */
    protected static final boolean gDebugLocalizedStrings = false;
    
    ////////////////////////////////////////////////////////////
    //                 LOCALIZER IMPLEMENTATION               //
    ////////////////////////////////////////////////////////////
    
    /**
     * Formats the passed-in localized string for debugging (that is, in
     * all upper-case, with an underscore inserted after each letter).
     * If the localized string is the key itself, a "not found" marker
     * is returned instead.
     */
    protected static String formatLocalizedStringForDebugging(String localizedString,
                                                            String key) {
        // This is an identity comparison, not equals. The marker is returned only when the lookup
        // result is the very key object, so an equal but separate string is still reformatted.
        // When both arguments are null the check also matches, and the marker reads null.
        if (key == localizedString) {
            return "*** \"" + key + "\" not found ***";
        }

        // Upper-casing follows the default locale's rules. A null localizedString paired with a
        // different key throws NullPointerException here.
        StringBuffer debugFormattedStringBuffer =
            new StringBuffer(localizedString.toUpperCase());

        // The loop runs once per character of the original string, not of the upper-cased buffer.
        for (int i = 0; i < localizedString.length(); i++) {
            // Each earlier insert has shifted the text right by one, so letter i sits at 2*i and
            // 2*i+1 is just after it. For "ab": the buffer starts as "AB"; inserting at 1 gives
            // "A_B", and inserting at 3 gives "A_B_".
            debugFormattedStringBuffer.insert(2 * i + 1, '_');
        }

        return debugFormattedStringBuffer.toString();
    }

    /**
     * These are the subclass lookup hooks. Within this class only the Locale form is reached,
     * through IStringLocalizer_getLocalizedString(Locale, String); the form without a locale is
     * declared for subclasses and not called here.
     */
    protected abstract String getLocalizedString(String id);
    protected abstract String getLocalizedString(Locale locale, String id);

    /**
     * This formatting hook takes the whole parameter array and no locale. No overload in this
     * class calls it.
     */
    public abstract String getFormattedLocalizedString(String localizeThis,
                                                       String[] parameters);

    /**
     * Every formatted overload in this class funnels into this hook. By the time it runs, its
     * parameters are already strings, and flagged ones are already localized.
     */
    public abstract String getFormattedLocalizedString(Locale locale,
                                                       String localizeThis,
                                                       String[] parameters);

    //////////////////////////////////////////////////////////////////////
    //                       IStringLocalizer METHODS                   //
    //////////////////////////////////////////////////////////////////////

    public String IStringLocalizer_getLocalizedString(String localizeThis) {
        // This is the default-locale entry point. Forwarding keeps a single lookup path, so a
        // subclass that overrides the Locale form changes both.
        return IStringLocalizer_getLocalizedString(Locale.getDefault(), localizeThis);
    }
    
    /**
     * Delegates straight to the abstract hook. Nothing here catches or checks the result, so a
     * missing key behaves however the subclass decides.
     */
    public String IStringLocalizer_getLocalizedString(Locale locale, 
                                                      String localizeThis) {
        return getLocalizedString(locale, localizeThis);
    }
    
    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String[] parameters) {
        // Binds to the (Locale, String, String[]) overload, because the third argument is a
        // String[].
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                            localizeThis,
                                                            parameters);
    }

    /**
     * Final public step for all formatted calls. The array reaches the hook exactly as the caller
     * or a wrapper overload built it.
     */
    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String[] parameters) {
        return getFormattedLocalizedString(locale, localizeThis, parameters);
    }

    /**
     * Varargs form for values of any type. A caller passing a String[] reaches the String[]
     * overload instead, since the compiler tries exact array matches before varargs.
     */
    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               Object... parameters) {
        String[] stringParameters = new String[parameters.length];
        for (int x = 0; x < parameters.length; x++) {
            // String.valueOf turns null into the text "null", so (key, 5, null) becomes {"5",
            // "null"} rather than failing.
            stringParameters[x] = String.valueOf(parameters[x]);
        }
        // stringParameters is a String[], so this call binds to the non-varargs String[] overload
        // and cannot loop back into this method.
        return IStringLocalizer_getFormattedLocalizedString(localizeThis, stringParameters);
    }

    /**
     * Applies the default locale to the whole batch.
     */
    public String[] IStringLocalizer_getLocalizedStrings(String[] localizeThese) {
        return IStringLocalizer_getLocalizedStrings(Locale.getDefault(), localizeThese);
    }
    
    /**
     * Localizes each entry in order through the single-string lookup, so an override of that
     * lookup also applies here. A null array throws NullPointerException; an empty one gives an
     * empty result.
     */
    public String[] IStringLocalizer_getLocalizedStrings(Locale locale, 
                                                         String[] localizeThese) {
        int stringCount = localizeThese.length;
        String[] localizedResults = new String[stringCount];
        
        for (int x = 0; x < stringCount; x++) {
            // Result index x always holds the translation of input index x. A duplicate key is
            // simply looked up again.
            localizedResults[x] =
                IStringLocalizer_getLocalizedString(locale, localizeThese[x]);
        }
        
        return localizedResults;
    }
    
    /**
     * Uses the default locale for both the outer string and any flagged parameters.
     */
    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String[] parameters,
                                                               boolean[] parametersNeedLocalization) {
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                          localizeThis,
                                                          parameters,
                                                          parametersNeedLocalization);    
    }

    /**
     * Parameters flagged true are treated as keys and replaced by their own localized text;
     * unflagged ones pass through unchanged. The flag array must be at least as long as the
     * parameter array, or the loop throws ArrayIndexOutOfBoundsException; extra flags are ignored.
     */
    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String[] parameters,
                                                               boolean[] parametersNeedLocalization) {
        String[] localizedParameters;
        
        // A new array is filled, so the caller's parameters array is not written to.
        localizedParameters = new String[parameters.length];
        
        for (int x = 0; x < parameters.length; x++) {
            if (parametersNeedLocalization[x]) {
                // Uses the same locale as the outer string, so a message and the words inserted
                // into it share a language. For example, parameters {"k1", "raw"} with flags
                // {true, false} become {localized text of k1, "raw"}.
                localizedParameters[x] =
                    IStringLocalizer_getLocalizedString(locale, parameters[x]);
            } else {
                localizedParameters[x] = parameters[x];
            }
        }
        
        // The prepared array goes through the plain array overload, so the flagged and unflagged
        // paths end in the same formatting hook.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                          localizeThis,
                                                          localizedParameters);
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1) {
        // This single-value form with no flag does not localize the value.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                          localizeThis,
                                                          parameter1);
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1) {
        // Wraps the lone value in a one-element array, so that it is treated as substitution zero
        // by the array hook.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                          localizeThis,
                                                          new String[] { parameter1 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               boolean needsLocalization) {
        // The flag decides whether parameter1 is a key to translate or literal text.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                          localizeThis,
                                                          parameter1,
                                                          needsLocalization);
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               boolean needsLocalization) {
        // Wraps the value and its flag in matching one-element arrays, so that the flag loop
        // handles it like any longer list.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                          localizeThis,
                                                          new String[] { parameter1 },
                                                          new boolean[] { needsLocalization });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               String parameter2) {
        // Two literal values, with the default locale.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                          localizeThis,
                                                          parameter1,
                                                          parameter2);
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               String parameter2) {
        // Array order follows argument order, so parameter1 fills the first substitution and
        // parameter2 the second.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                          localizeThis,
                                                          new String[] { parameter1, parameter2 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               boolean needsLocalization1,
                                                               String parameter2,
                                                               boolean needsLocalization2) {
        // Each value keeps its own flag, so one can be translated while the other is inserted as
        // written.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                          localizeThis,
                                                          parameter1,
                                                          needsLocalization1,
                                                          parameter2,
                                                          needsLocalization2);
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               boolean needsLocalization1,
                                                               String parameter2,
                                                               boolean needsLocalization2) {
        // Both arrays have length two, so each value lines up with its own flag in the flag loop.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                             localizeThis,
                                             new String[] { parameter1, parameter2 },
                                             new boolean[] { needsLocalization1, needsLocalization2 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3) {
        // Three literal values, with the default locale.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                          localizeThis,
                                                          parameter1,
                                                          parameter2,
                                                          parameter3);
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3) {
        // Packs the three values in order; a null value stays null in the array handed to the
        // hook.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            new String[] { parameter1, parameter2, parameter3 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis, String parameter1,boolean needsLocalization1, String parameter2,boolean needsLocalization2, String parameter3,boolean needsLocalization3) {
        // Three values, each with its own translate flag, using the default locale.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                          localizeThis,
                                                          parameter1,
                                                          needsLocalization1,
                                                          parameter2,
                                                          needsLocalization2,
                                                          parameter3,
                                                          needsLocalization3);
    }
    
    public String IStringLocalizer_getFormattedLocalizedString(Locale locale, String localizeThis, String parameter1,boolean needsLocalization1, String parameter2,boolean needsLocalization2, String parameter3,boolean needsLocalization3) {
        // Both arrays are built with three entries, so the length rule of the flag loop always
        // holds for this form.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            new String[] { parameter1, parameter2, parameter3 },
                                                            new boolean[] { needsLocalization1, needsLocalization2, needsLocalization3 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3,
                                                               String parameter4) {
        // Four literal values, with the default locale.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                            localizeThis,
                                                            parameter1,
                                                            parameter2,
                                                            parameter3,
                                                            parameter4);
    }
    
    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3,
                                                               String parameter4) {
        // Packs the four values in argument order for the array hook.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            new String[] { parameter1, parameter2, parameter3, parameter4 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               boolean needsLocalization1,
                                                               String parameter2,
                                                               boolean needsLocalization2,
                                                               String parameter3,
                                                               boolean needsLocalization3,
                                                               String parameter4,
                                                               boolean needsLocalization4) {
        // Four values, each with its own translate flag, using the default locale.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                            localizeThis,
                                                            parameter1,
                                                            needsLocalization1,
                                                            parameter2,
                                                            needsLocalization2,
                                                            parameter3,
                                                            needsLocalization3,
                                                            parameter4,
                                                            needsLocalization4);
    }
    
    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               boolean needsLocalization1,
                                                               String parameter2,
                                                               boolean needsLocalization2,
                                                               String parameter3,
                                                               boolean needsLocalization3,
                                                               String parameter4,
                                                               boolean needsLocalization4) {
        // Pairs each of the four values with its flag, so the flag loop can decide per position
        // whether to translate.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            new String[] { parameter1, parameter2, parameter3, parameter4 },
                                                            new boolean[] { needsLocalization1, needsLocalization2, needsLocalization3, needsLocalization4 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3,
                                                               String parameter4,
                                                               String parameter5) {
        // Five literal values, with the default locale.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                            localizeThis,
                                                            parameter1,
                                                            parameter2,
                                                            parameter3,
                                                            parameter4,
                                                            parameter5);
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3,
                                                               String parameter4,
                                                               String parameter5) {
        // Packs the five values in argument order for the array hook.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            new String[] { parameter1, parameter2, parameter3, parameter4, parameter5 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3,
                                                               String parameter4,
                                                               String parameter5,
                                                               String parameter6) {
        // Six literal values, with the default locale.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                            localizeThis,
                                                            parameter1,
                                                            parameter2,
                                                            parameter3,
                                                            parameter4,
                                                            parameter5,
                                                            parameter6);
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3,
                                                               String parameter4,
                                                               String parameter5,
                                                               String parameter6) {
        // Packs the six values in argument order for the array hook.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            new String[] { parameter1, parameter2, parameter3, parameter4, parameter5, parameter6 });
    }

    public String IStringLocalizer_getFormattedLocalizedString(String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3,
                                                               String parameter4,
                                                               String parameter5,
                                                               String parameter6,
                                                               String parameter7) {
        // Seven literal values, with the default locale; this is the longest fixed-arity form
        // here.
        return IStringLocalizer_getFormattedLocalizedString(Locale.getDefault(),
                                                            localizeThis,
                                                            parameter1,
                                                            parameter2,
                                                            parameter3,
                                                            parameter4,
                                                            parameter5,
                                                            parameter6,
                                                            parameter7);
    }

    public String IStringLocalizer_getFormattedLocalizedString(Locale locale,
                                                               String localizeThis,
                                                               String parameter1,
                                                               String parameter2,
                                                               String parameter3,
                                                               String parameter4,
                                                               String parameter5,
                                                               String parameter6,
                                                               String parameter7) {
        // Packs the seven values in argument order for the array hook. More values need the
        // String[] or Object... forms.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            new String[] { parameter1, parameter2, parameter3, parameter4, parameter5, parameter6, parameter7 });
    }

    ////////////////////////////////////////////////////////////
    //                 STRING LOCALIZER METHODS               //
    ////////////////////////////////////////////////////////////
    
    public String getFormattedLocalizedString(String localizeThis,
                                              String parameter1) {
        // Binds to the (Locale, String, String) overload below, not to the abstract array hook,
        // because parameter1 is a String.
        return getFormattedLocalizedString(Locale.getDefault(),
                                           localizeThis,
                                           parameter1);
    }
    
    public String getFormattedLocalizedString(Locale locale,
                                              String localizeThis,
                                              String parameter1) {
        // Crossing into the IStringLocalizer_ overload wraps the value in an array that reaches
        // the same abstract hook, so these shorter-named methods share its end point.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            parameter1);
    }
        
    public String getFormattedLocalizedString(String localizeThis,
                                              String parameter1,
                                              String parameter2) {
        // Same defaulting pattern for two values; the call binds to the (Locale, String, String,
        // String) overload below.
        return getFormattedLocalizedString(Locale.getDefault(),
                                           localizeThis,
                                           parameter1,
                                           parameter2);
    }
    
    public String getFormattedLocalizedString(Locale locale,
                                              String localizeThis,
                                              String parameter1,
                                              String parameter2) {
        // The two values are packed into an array by the IStringLocalizer_ form and passed on
        // unlocalized.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            parameter1,
                                                            parameter2);
    }

    public String getFormattedLocalizedString(String localizeThis,
                                              String parameter1,
                                              String parameter2,
                                              String parameter3) {
        // Three-value default-locale form; the call binds to the Locale overload that follows.
        return getFormattedLocalizedString(Locale.getDefault(),
                                           localizeThis,
                                           parameter1,
                                           parameter2,
                                           parameter3);
    }
    
    public String getFormattedLocalizedString(Locale locale,
                                              String localizeThis,
                                              String parameter1,
                                              String parameter2,
                                              String parameter3) {
        // The three values reach the array hook in order, with no parameter localization, just
        // like the IStringLocalizer_ three-string form.
        return IStringLocalizer_getFormattedLocalizedString(locale,
                                                            localizeThis,
                                                            parameter1,
                                                            parameter2,
                                                            parameter3);
    }

}
