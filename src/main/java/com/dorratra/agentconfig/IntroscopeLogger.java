/*
 * Configures log4j once, in a static initializer that runs when the class is first used, from the
 * properties in the agent profile file, and then hands out the single 'AgentConfig' logger.
 */
package com.dorratra.agentconfig;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.org.apache.log4j.PropertyConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class IntroscopeLogger
{
    private static String log4jFilePath = "./config/WebServerAgent.profile";
    private static String logFilePath = "./logs/WebServerAgent.log";

    private static Logger fLogger = null;

    static
    {
        // Assigned first so the error calls further down have a logger, although they run before
        // configure applies the settings.
        fLogger = Logger.getLogger("AgentConfig");

        File log4jPropFile = new File(log4jFilePath);

        Properties props = new Properties();
        if (log4jPropFile.exists())
        {
            try
            {
                props.load(new FileInputStream(log4jPropFile));
            }
            catch (FileNotFoundException e)
            {
                getLogger().error("Error: Properties file not found : " + log4jPropFile.getName(), e);
            }
            catch (IOException e)
            {
                getLogger().error("Error: Input/Output error : " + log4jPropFile.getName(), e);
            }
        }
        else
        {
            getLogger().error("Error: Properties file not found " + log4jPropFile.getName());
        }

        // A missing or empty log-file setting falls back to logFilePath.
        String logFile = props.getProperty("log4j.appender.logfile.File");
        if (logFile == null || logFile.length() == 0)
        {
            logFile = new String(logFilePath);
        }

        // A path starting with '..' loses its first character, so '../logs/a.log' becomes
        // './logs/a.log', and the rewritten value is stored back for log4j.
        if (logFile.startsWith(".."))
        {
            logFile = logFile.substring(1);
            props.setProperty("log4j.appender.logfile.File", logFile);
        }

        File logFileObj = new File(logFile);

        // Creates any missing parent directories so the appender can open the file; a bare file
        // name has no parent and is skipped.
        if (logFileObj.getParent() != null && !(new File(logFileObj.getParent()).exists()))
        {
            new File(logFileObj.getParent()).mkdirs();
        }

        // Always sets this appender class, whatever the profile says.
        props.setProperty("log4j.appender.logfile", "com.dorratra.org.apache.log4j.RollingFileAppender");

        PropertyConfigurator.configure(props);
    }

    public static Logger getLogger()
    {
        return fLogger;
    }
}
