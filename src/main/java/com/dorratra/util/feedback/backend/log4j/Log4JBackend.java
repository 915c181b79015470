/*
 * Adapts the library's SeverityLevel and opaque logger cookies to log4j, using the log4j classes
 * under com.dorratra.org.apache.log4j. Callers get a cookie from getLoggerByName and pass it back
 * to the log, level and name methods, which cast it back to a Logger. Configuration comes either
 * from setGlobalDefaults, which installs a console appender on the root logger at INFO, or from a
 * Properties set. Before the properties reach PropertyConfigurator, the directory of each
 * file-based appender is ensured.
 */
package com.dorratra.util.feedback.backend.log4j;

import com.dorratra.org.apache.log4j.BasicConfigurator;
import com.dorratra.org.apache.log4j.ConsoleAppender;
import com.dorratra.org.apache.log4j.Level;
import com.dorratra.org.apache.log4j.LogManager;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.org.apache.log4j.PatternLayout;
import com.dorratra.org.apache.log4j.PropertyConfigurator;
import com.dorratra.util.LogFileUtilities;
import com.dorratra.util.feedback.Log4JSeverityLevel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.backend.IFeedbackBackend;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Log4JBackend implements IFeedbackBackend {

    private static final String kLog4JPropertyPrefix = "log4j";
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final IFeedbackBackend sSingleton = new Log4JBackend();

    public static IFeedbackBackend getLog4JBackend() {
        return sSingleton;
    }

    private Log4JBackend() {    }

    public Object getLoggerByName( String inName ) {
        // Returned as a plain Object so callers stay independent of log4j. The same name yields
        // the same Logger from LogManager.
        Logger myLogger = LogManager.getLogger( inName );
        return myLogger;
    }

    public void setGlobalDefaults( String defaultLogChannelType ) {
        String target = mapLog4JTarget( defaultLogChannelType );

        // create a default Layout
        PatternLayout defaultLayout = new PatternLayout("%d{M/dd/yy hh:mm:ss a z} [%-3p] [%c] %m%n");

        // create a default ConsoleAppender
        ConsoleAppender defaultConsoleAppender = new ConsoleAppender( defaultLayout, target );

        // Initialize Log configuration
        BasicConfigurator.configure(defaultConsoleAppender);

        // Set the default level for the root logger...
        Logger.getRootLogger().setLevel(Log4JSeverityLevel.INFO);
    }

    /**
     * Maps only the two known names: "DefaultSystemOut" becomes "System.out", and any other string
     * becomes "System.err". The target must not be null, because equals is called on it.
     */
    private static String mapLog4JTarget( String target ) {
        String applicationTarget;

        if ( target.equals( "DefaultSystemOut" ) ) {
            applicationTarget = "System.out";		
        } else if ( target.equals( "DefaultSystemError" ) ) {
            applicationTarget = "System.err";
        } else {
            // Otherwise default to System.err
            applicationTarget = "System.err";		
        }

        return applicationTarget;
    }

    public void setGlobalConfiguration( Properties inSourceSpecs ) {
        // Directories are ensured first, so file appenders created during configuration can open
        // their files.
        ensureLogDirectory( inSourceSpecs );
        PropertyConfigurator.configure( inSourceSpecs );
    }

    private void ensureLogDirectory( Properties inSourceSpecs ) {
        List appenders = LogFileUtilities.getAppendersBasedOnFile( inSourceSpecs );
        for ( Iterator appenderIter = appenders.iterator(); appenderIter.hasNext(); ) {
            String appenderKey = ( String ) appenderIter.next();
            // Uses the raw property value, untrimmed, as the file path.
            String filePath = inSourceSpecs.getProperty( appenderKey );
            LogFileUtilities.ensureLogFilePath( filePath );
        }
    }

    public void configureFromProperties( Properties inSourceSpecs ) {
        ensureLogDirectory( inSourceSpecs );

        PropertyConfigurator.configure( inSourceSpecs );
    }

    public boolean containsLoggingConfiguration( Properties inSourceSpecs ) {
        boolean foundTargetSpec = false;
        // Log4j configuration keys contain "log4j"
        Enumeration myPropertyNames = inSourceSpecs.propertyNames();
        String myPropertyName;

        while ( myPropertyNames.hasMoreElements() ) {
            myPropertyName = ( String ) myPropertyNames.nextElement();
            // Matches the substring anywhere in the key and is case-sensitive. For example,
            // "log4j.rootLogger" matches, but "Log4J.rootLogger" does not. Keys from the default
            // properties are included, because propertyNames is used.
            if ( myPropertyName.indexOf( kLog4JPropertyPrefix ) >= 0 ) {
                // Found a log4j entry, so stop looking for an entry
                foundTargetSpec = true;
                break;
            }
        }
        return foundTargetSpec;
    }

    // These are the log4j specific methods to convert the passed in client specific objects to log4j versions
    private Logger getLoggerFromObjectCookie(Object cookie) {
        // A cookie that did not come from getLoggerByName throws ClassCastException here.
        Logger log = (Logger) cookie;
        return log;
    }

    public void log( Object moduleCookie, SeverityLevel inLevel, Object inMessage, Throwable inThrowable ) {
        Logger log = getLoggerFromObjectCookie(moduleCookie);
        log.log(Log4JSeverityLevel.getLog4JSeverityLevel(inLevel), inMessage, inThrowable);
    }

    public SeverityLevel getEffectiveLevel( Object moduleCookie ) {
        Logger log = getLoggerFromObjectCookie(moduleCookie);
        // The effective level walks up the logger hierarchy until it finds a set level, so it
        // reflects inherited configuration.
        Level currentLevel = log.getEffectiveLevel();

        return Log4JSeverityLevel.getSeverityLevelFromLog4J(currentLevel);
    }

    public SeverityLevel getLevel( Object moduleCookie ) {
        Logger log = getLoggerFromObjectCookie(moduleCookie);
        // log4j returns null here when no level was set on this logger itself, and that null is
        // passed to the conversion as is.
        Level currentLevel = log.getLevel();
        return Log4JSeverityLevel.getSeverityLevelFromLog4J(currentLevel);
    }

    public void setLevel( Object moduleCookie, SeverityLevel inLevel ) {
        Logger log = getLoggerFromObjectCookie(moduleCookie);
        Level newLevel = Log4JSeverityLevel.getLog4JSeverityLevel(inLevel);
        log.setLevel(newLevel);
    }

    public boolean isEnabledFor( Object moduleCookie, SeverityLevel inLevel ) {
        Logger log = getLoggerFromObjectCookie(moduleCookie);
        // log4j compares against the logger's effective level, so an inherited level also enables
        // or disables it.
        return log.isEnabledFor(Log4JSeverityLevel.getLog4JSeverityLevel(inLevel));
    }

    public void setRootLevel( SeverityLevel inLevel ) {
        Logger rootLog = LogManager.getRootLogger();
        rootLog.setLevel(Log4JSeverityLevel.getLog4JSeverityLevel(inLevel));
    }

    public boolean isRootEnabledFor( SeverityLevel inLevel ) {
        Logger rootLog = LogManager.getRootLogger();
        return rootLog.isEnabledFor(Log4JSeverityLevel.getLog4JSeverityLevel(inLevel));

    }
    /**
       getName
       @return String Returns the name.
    */
    public String getName( Object moduleCookie ) {
        Logger log = getLoggerFromObjectCookie(moduleCookie);
        return log.getName();
    }
}
