package com.dorratra.introscope.etc;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/** Writes the start-up banners of an application to its feedback channel.
 */
public class BannerPrinter
{
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;

    public BannerPrinter( IModuleFeedbackChannel feedback, IStringLocalizer localizer )
    {
        super();

        fFeedback = feedback;
        fLocalizer = localizer;
    }

    /** Writes the product's full name with its release and build.
     */
    public void printVersionBanner( IVersion version, String fullName )
    {
        // The version object formats and writes the banner itself, from its own release and build.
        version.IVersion_writeProductVersionBanner( fLocalizer, fFeedback, fullName );
    }

    /** Writes the legal notice.
     */
    public void printLegaleseBanner()
    {
        // The text is looked up by key on every call. NOI18N marks the key itself as not for
        // translation.
        fFeedback.info( fLocalizer.IStringLocalizer_getLocalizedString( "Legalese_Banner_String" ) ); //NOI18N
    }
}
