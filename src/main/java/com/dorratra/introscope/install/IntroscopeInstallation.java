package com.dorratra.introscope.install;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.File;
import java.io.IOException;

/** The directory a product is installed in. Without a given base directory, the current working
 *  directory is the installation.
 */
public class IntroscopeInstallation
{
    /** The sub-directory index of the directory that holds the configuration files.
     */
    public static final int kConfigurationDirectory = 6;

    private static final String kConfigurationDirectoryName = "config";

    private final File fBaseDirectory;

    public IntroscopeInstallation()
    {
        super();

        // user.dir is read once and kept as given, not made canonical as the other constructor
        // does.
        fBaseDirectory = new File( System.getProperty( "user.dir" ) );
    }

    /** @throws IOException if the base directory's canonical path cannot be found.
     */
    public IntroscopeInstallation( String baseDir )
        throws IOException
    {
        super();

        // getCanonicalFile resolves "." and ".." and symbolic links, so a relative and an absolute
        // form of one directory give the same path.
        fBaseDirectory = new File( baseDir ).getCanonicalFile();
    }

    /** Return the path of a directory of the installation. Only the configuration directory has a
     *  place of its own; every other index names the base directory.
     *
     *  @param  subDirectory    a sub-directory index, e.g. {@link #kConfigurationDirectory}.
     *  @return the directory's path.
     */
    public String getInstallationSubDirectoryPath( int subDirectory )
    {
        if ( subDirectory == kConfigurationDirectory ) {
            // With base "/opt/app" this gives "/opt/app/config".
            return new File( fBaseDirectory, kConfigurationDirectoryName ).getPath();
        }
        // Any other index, including unknown or negative ones, gives the base directory rather
        // than failing.
        return fBaseDirectory.getPath();
    }

    /** Writes one line naming the application, its version and the installation directory.
     */
    public void writeInstallationBanner( IStringLocalizer localizer, IModuleFeedbackChannel feedback, String fullName, IVersion version )
    {
        // The path is printed as stored: canonical from the String constructor, otherwise the raw
        // user.dir value.
        feedback.info( localizer.IStringLocalizer_getFormattedLocalizedString( "FormattedInstallationDirectoryString", //NOI18N
                                                                               fullName,
                                                                               version.IVersion_getReleaseAndBuildString( localizer ),
                                                                               fBaseDirectory.getPath() ) );
    }
}
