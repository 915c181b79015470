package com.dorratra.introscope.etc;

import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.PrintWriter;

/** A utility class to print standalone version information. Subclasses pass the localization keys
 *  of the full and short names to the constructor.
 */
public abstract class AIntroscopeVersionPrinter
{
    /**
     * The full name is resolved once at construction, so later banner printing does not look it up
     * again.
     */
    private final String fLocalizedFullName;                      // Keep a local cache of localized stuff for efficiency ...
    private final IVersion fVersion;
    private final BannerPrinter fBannerPrinter;
    
    protected AIntroscopeVersionPrinter( String[] extraResourceKeys, ClassLoader loader, String fullNameKey,
    		String shortNameKey)
    {
        super();

        SystemOutFeedbackChannel feedback = createApplicationFeedback();
        IStringLocalizer localizer = createDefaultLocalizer( feedback, extraResourceKeys, loader );

        // Resolved with a localizer built from the core bundles plus extraResourceKeys, so both
        // keys must exist in one of those bundles.
        fLocalizedFullName = localizer.IStringLocalizer_getLocalizedString( fullNameKey );

        // The feedback channel is labelled with the localized short name rather than the key.
        feedback.setModuleName( localizer.IStringLocalizer_getLocalizedString( shortNameKey ) );

        fVersion = new IntroscopeVersion( localizer );
        fBannerPrinter = new BannerPrinter( feedback, localizer );
    }
    
    /** Prints the version and legalese banners.
     */
    public final void printBanner()
    {
        fBannerPrinter.printVersionBanner( fVersion, fLocalizedFullName );
        fBannerPrinter.printLegaleseBanner();
    }

    private static SystemOutFeedbackChannel createApplicationFeedback()
    {
        // These writers are built and discarded without being kept; only the
        // SystemOutFeedbackChannel is returned and used.
        new PrintWriter( System.out, true );
        new PrintWriter( System.err, true );
        SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel( "Version Printer" );
        return feedback;
    }
    
    /** Return a {@link MultipleResourceBundleStringLocalizer} which uses the resource bundles for 
     *  the core common and error strings plus any additional resource bundles whose name are passed in.
     *
     *  @param  feedback            the {@link IModuleFeedbackChannel} for the default localizer to use.
     *  @param  extraResourceKeys   the name of additional resources specific to the application being 
     *                              subclassed.
     *  @param  loader              the {@link ClassLoader} to use for looking up resource bundles.
     *  @return an {@link IStringLocalizer}.
     */
    protected static IStringLocalizer createDefaultLocalizer( IModuleFeedbackChannel feedback, String[] extraResourceKeys,
    														  ClassLoader loader)
    {
        // The five core bundles come first and the caller's extra bundles are appended after them,
        // in that order.
        String[] allResourceBundleNames = (String[])
            ArrayUtilities.append( new String[] { "com.dorratra.properties.CoreCommonStrings",
                                                  "com.dorratra.properties.CoreErrorMessages",
                                                  "com.dorratra.introscope.properties.IntroscopeCommonStrings",
                                                  "com.dorratra.introscope.properties.IntroscopeVersionStrings",
                                                  "com.dorratra.introscope.properties.IntroscopeErrorMessages",
                                                },
                                                extraResourceKeys,
                                                String.class );

        // The same feedback channel is used to report lookups the localizer cannot satisfy.
        return new MultipleResourceBundleStringLocalizer( feedback, loader, allResourceBundleNames );
    }

}
