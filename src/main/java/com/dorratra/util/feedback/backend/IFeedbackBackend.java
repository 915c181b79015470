package com.dorratra.util.feedback.backend;

import com.dorratra.util.feedback.SeverityLevel;

import java.util.Properties;

/**
 * The logging library behind the feedback channels. Loggers are handed out as opaque cookies and
 * passed back in on every call.
 */
public interface IFeedbackBackend {

    /**
     * The returned cookie is what every other method takes as moduleCookie.
     */
    public Object getLoggerByName( String inName );

    /**
     * Sets up console output to the given default target before any configuration is read.
     */
    public void setGlobalDefaults( String defaultLogChannelType );

    public void setGlobalConfiguration( Properties inSourceSpecs );

    public void configureFromProperties( Properties inSourceSpecs );

    /**
     * Lets a caller tell whether the properties hold settings for this backend before configuring
     * from them.
     */
    public boolean containsLoggingConfiguration( Properties inSourceSpecs );

    public void log( Object moduleCookie, SeverityLevel inLevel, Object inMessage, Throwable inThrowable );

    public SeverityLevel getEffectiveLevel( Object moduleCookie );

    public SeverityLevel getLevel( Object moduleCookie );

    public void setLevel( Object moduleCookie, SeverityLevel inLevel );

    public boolean isEnabledFor( Object moduleCookie, SeverityLevel inLevel );

    public void setRootLevel( SeverityLevel inLevel );

    public boolean isRootEnabledFor( SeverityLevel inLevel );

    public String getName( Object moduleCookie );
}
