package com.dorratra.introscope.etc;

import com.dorratra.util.ALifeCycle;
import com.dorratra.util.ApplicationHelper;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/** An abstract wrapper class for an Introscope application. It prints out version and banner
 *  information for the application, using the given {@link ApplicationFeedback} object.
 */
public abstract class AIntroscopeApplication extends ALifeCycle
{
    private final String fFullName;
    private final String fShortName;
    private final ApplicationFeedback fFeedback;
    private       IStringLocalizer fStringLocalizer;
    private final IVersion fVersion;
    private final long fLaunchTime;
    private final BannerPrinter fBannerPrinter;

    
    /** Create an AIntroscopeApplication using the given {@link IStringLocalizer}, application full name, and
     *  application short name.
     *
     *  @param feedback     the {@link ApplicationFeedback} to use
     *  @param version      the {@link IVersion} to use
     *  @param localizer    the {@link IStringLocalizer} to use
     *  @param fullName     the localized full name
     *  @param shortName    the localized short name
     */
    protected AIntroscopeApplication (   ApplicationFeedback   feedback,     
                                         IStringLocalizer      localizer,    
                                         IVersion              version,  
                                         String                fullName,     
                                         String                shortName     )
    {
        // Prints the starting message and finishes startup right away, so a subclass must not
        // depend on its own fields in doWriteAppSpecificBanner.
        this( feedback, localizer, version, fullName, shortName, true, true );
    }
    
    /** Create an AIntroscopeApplication using the given {@link IStringLocalizer}, application full name, and
     *  application short name.
     *
     *  @param feedback     the {@link ApplicationFeedback} to use
     *  @param version      the {@link IVersion} to use
     *  @param localizer    the {@link IStringLocalizer} to use
     *  @param fullName     the localized full name
     *  @param shortName    the localized short name
     */
    protected AIntroscopeApplication (   ApplicationFeedback   feedback,
                                         IStringLocalizer      localizer,    
                                         IVersion              version,  
                                         String                fullName,     
                                         String                shortName,
                                         boolean               showStartingMessage   )
    {
        // Finishes startup right away; only the starting message is optional.
        this( feedback, localizer, version, fullName, shortName, showStartingMessage, true );
    }

    protected AIntroscopeApplication (   ApplicationFeedback   feedback,
                                         IStringLocalizer      localizer,    
                                         IVersion              version,  
                                         String                fullName,     
                                         String                shortName,
                                         boolean               showStartingMessage,
                                         boolean               callFinish         )
    {
        // Constructor that lets a subclass delay finishStartup. Because finishStartup calls the
        // overridable doWriteAppSpecificBanner, running it here would reach subclass code before
        // the subclass fields are assigned.
        super();
        
        // Taken before any banner or startup work, so the launch time does not include the time
        // spent printing banners.
        this.fLaunchTime = MasterClock.currentTimeMillis();   
        
        this.fFullName = fullName;
        this.fShortName = shortName;
        
        this.fStringLocalizer = localizer;
        this.fVersion = version;
        this.fBannerPrinter = new BannerPrinter( feedback, localizer );
        
        this.fFeedback = feedback;
        // Set before finishStartup runs, so every banner and startup message below is already
        // tagged with the short name.
        this.fFeedback.setApplicationName( shortName );

        // When false, the subclass constructor must call finishStartup itself once its own fields
        // are set; otherwise no banner or starting message is ever printed.
        if( callFinish ) {
            finishStartup( showStartingMessage );
        }
    }
    
    /**
     * Return the application feedback instance.  All console output should go through this feedback.
     * @return an ApplicationFeedback object
     */
    public final ApplicationFeedback getApplicationFeedback() { return this.fFeedback; }
    
    /**
     * Return the module feedback channel.  In this case the same channel as returned by <code>getApplicationFeedback</code>.
     * @return a module feedback channel
     */
    public final IModuleFeedbackChannel getModuleFeedback() { return getApplicationFeedback(); }
    
    /** Return the {@link IStringLocalizer} for localizing strings specific 
     *  to this application.
     *
     *  @return the {@link IStringLocalizer}.
     */
    public IStringLocalizer getStringLocalizer()
    {
        return this.fStringLocalizer;
    }
    
    /**
     * Swaps only the localizer that getStringLocalizer returns. The BannerPrinter keeps the
     * localizer passed to the constructor.
     */
    public void setStringLocalizer( IStringLocalizer localizer )
    {
        this.fStringLocalizer = localizer;
    }
    
    /** Return the application's {@link IVersion} object.
     *
     *  @return the {@link IVersion}.
     */
    public IVersion getVersion()
    {
        return this.fVersion;
    }
    
    /** Return the localized, full name of the application.
     *
     *  @return the full name.
     */
    public String getFullName()
    {
        return this.fFullName;
    }

    /** Return the localized, short name of the application.
     *
     *  @return the short name.
     */
    public String getShortName()
    {
        return this.fShortName;
    }
    
    public long getLaunchTime() { return this.fLaunchTime; }
    
    private BannerPrinter getBannerPrinter() { return this.fBannerPrinter; }
    
    /**
     * Final private hook so the banner order in finishStartup stays fixed while subclasses
     * override only doWriteAppSpecificBanner.
     */
    private final void writeAppSpecificBanner()
    {
        doWriteAppSpecificBanner();
    }
    
    /** Subclasses should override this method to print out custom banner information.
     */
    protected void doWriteAppSpecificBanner()
    {
    }
    
    /** Finishes up application startup.
     * 
     *  This method is called by class's constructor and subclasses, unless class is
     *  instantiated with a <code>false</code> value for <code>callFinish</code>.
     *  Subclasses may wish to avoid immediate completion if they need to perform
     *  additional initialization before allowing the base class to complete its 
     *  startup. When <code>callFinish</code> is
     *  <code>false</code>, the derived class
     *  constructor should call <code>finishStartup</code> when all initialization 
     *  code is complete.
     * 
     * @param showStartingMessage   Prints a starting message when <code>true</code>.
     */
    protected void finishStartup( boolean showStartingMessage ) {
        // print the version and classpath and legalese banners
        getBannerPrinter().printVersionBanner( getVersion(), getFullName() );
        // Order matters: the version banner comes first, then the subclass banner, then the legal
        // text.
        writeAppSpecificBanner();
        getBannerPrinter().printLegaleseBanner();

        // The message uses the localizer current at this call, which setStringLocalizer may have
        // replaced after construction.
        if ( showStartingMessage ) {
            // print the startup message
            getModuleFeedback().
                info( getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
                    "FormattedApplicationStartingString", getFullName() ) ); //NOI18N
        }
    }
    
    /** Handle the failure to launch an application, i.e., an exception being thrown from the main
     *  launch method.
     *
     *  @param  message a message to describe the failure in launching.
     */
    public static void handleLaunchFailure( String message )
    {
        // Static, so it can be called from a launch path before any application instance exists.
        ApplicationHelper.handleLaunchFailure( message );
    }
    
    /** Handle the failure to launch an application, i.e., an exception being thrown from the main
     *  launch method.
     *
     *  @param  message an array of message lines to describe the failure in 
     *                  launching.
     */
    public static void handleLaunchFailure( String[] message )
    {
        ApplicationHelper.handleLaunchFailure( message );
    }
}
