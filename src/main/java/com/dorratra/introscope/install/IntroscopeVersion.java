/*
 * Implements IVersion by caching the release and build strings from the localizer at construction
 * and formatting them on demand. The version banner nests the release-and-build text inside the
 * product-name format, so both format keys must resolve in whichever localizer is passed when
 * writing.
 */
package com.dorratra.introscope.install;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;
import com.dorratra.util.version.VersionPrinter;

/**
 * The version of an installed product. Release and build are the strings under the release and
 * build keys of the localizer's release strings bundle, read once at construction.
 */
public class IntroscopeVersion implements IVersion
{
    private final String fRelease;
    private final String fBuildNumber;

    public IntroscopeVersion( IStringLocalizer localizer )
    {
        super();

        fRelease = localizer.IStringLocalizer_getLocalizedString( VersionPrinter.kReleaseStringKey );
        fBuildNumber = localizer.IStringLocalizer_getLocalizedString( VersionPrinter.kBuildNumberStringKey );
    }

    public String IVersion_getReleaseString()
    {
        return fRelease;
    }

    public String IVersion_getBuildNumberString()
    {
        return fBuildNumber;
    }

    public String IVersion_getReleaseAndBuildString( IStringLocalizer localizer )
    {
        // The localizer passed here, not the one given to the constructor, supplies the format, so
        // the cached release and build can be rendered with another localizer's wording.
        return localizer.IStringLocalizer_getFormattedLocalizedString( "FormattedReleaseAndBuildString", fRelease, fBuildNumber ); //NOI18N
    }

    public void IVersion_writeProductVersionBanner( IStringLocalizer localizer, IModuleFeedbackChannel feedback, String productName )
    {
        // Builds the release-and-build text first and inserts it as the second argument of the
        // product-name format, then sends the whole line at info level.
        feedback.info( localizer.IStringLocalizer_getFormattedLocalizedString( "FormattedProductNameAndReleaseAndBuildString", //NOI18N
                                                                               productName,
                                                                               IVersion_getReleaseAndBuildString( localizer ) ) );
    }
}
