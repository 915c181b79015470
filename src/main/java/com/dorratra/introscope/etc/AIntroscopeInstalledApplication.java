package com.dorratra.introscope.etc;

import com.dorratra.introscope.install.IntroscopeInstallation;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.IOException;

/** An abstract wrapper class for an Introscope application that is backed by an
 *  {@link IntroscopeInstallation}.
 */
public abstract class AIntroscopeInstalledApplication extends AIntroscopeApplication
{
    private IntroscopeInstallation fIntroscopeInstallation;

    
    /** Create an {@link AIntroscopeApplication} with the given {@link
     *  IStringLocalizer}.
     * 
     *  @param   stringLocalizer  the {@link IStringLocalizer} to use as this application's
     *                            localizer.
     */
    protected AIntroscopeInstalledApplication( ApplicationFeedback feedback, IStringLocalizer stringLocalizer,
                                               IVersion version,
                                               String fullName, String shortName )
        throws IOException
    {
        // A null base directory selects the no-argument IntroscopeInstallation constructor.
        this( feedback, stringLocalizer, version, fullName, shortName, null, true );
    }
    
    /** Create an {@link AIntroscopeApplication} with the given {@link
     *  IStringLocalizer}.
     * 
     *  @param   stringLocalizer  the {@link IStringLocalizer} to use as this application's
     *                            localizer.
     */
    protected AIntroscopeInstalledApplication( ApplicationFeedback feedback, IStringLocalizer stringLocalizer, 
                                               IVersion version, 
                                               String fullName, String shortName,
                                               String baseDir  )
        throws IOException
    {
        this( feedback, stringLocalizer, version, fullName, shortName, baseDir, true );
    }
    
    protected AIntroscopeInstalledApplication( ApplicationFeedback feedback, IStringLocalizer stringLocalizer, 
                                               IVersion version, 
                                               String fullName, String shortName,
                                               boolean showStartingMessage  )
        throws IOException
    {
        this( feedback, stringLocalizer, version, fullName, shortName, null, showStartingMessage );
    }

    protected AIntroscopeInstalledApplication( ApplicationFeedback feedback, IStringLocalizer stringLocalizer, 
                                               IVersion version, 
                                               String fullName, String shortName,
                                               String installationBaseDir,
                                               boolean showStartingMessage )   
        throws IOException
    {
        // Passes false for callFinish because doWriteAppSpecificBanner below reads
        // fIntroscopeInstallation. That field is still null until initInstallDir has run.
        super( feedback, stringLocalizer, version, fullName, shortName, showStartingMessage, false );
        
        initInstallDir( installationBaseDir );
        // Called only after the installation exists, so the installation banner has a directory to
        // describe. If initInstallDir throws IOException, no banner is printed.
        finishStartup( showStartingMessage );
    }
    
    private void initInstallDir ( String installationBaseDir )
        throws IOException
    {
        // initialize the IntroscopeInstallation base dir
        if ( installationBaseDir == null ) {
            fIntroscopeInstallation = new IntroscopeInstallation();
        } else {
            fIntroscopeInstallation = new IntroscopeInstallation( installationBaseDir );
        }
    }
    
    /** Return the {@link IntroscopeInstallation} for this application.
     *
     *  @return the {@link IntroscopeInstallation}.
     */
    public IntroscopeInstallation getInstallation()
    {
        return fIntroscopeInstallation;
    }

    
    /** Writes application specific banner information.
     */
    @Override
    protected void doWriteAppSpecificBanner()
    {
        // Relies on fIntroscopeInstallation being set, which the constructor ordering above
        // guarantees.
        fIntroscopeInstallation.writeInstallationBanner( getStringLocalizer(), getModuleFeedback(), getFullName(), getVersion() );
    }

}
