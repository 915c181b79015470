package com.dorratra.webservermonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.org.apache.log4j.PropertyConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds the single shared log4j logger, configured once when the class is first loaded.
 */
public class IntroscopeLogger {
    private static Logger fLogger = null;

    private static String log4jFilePath_win = "../../config/WebServerAgent.profile";
    private static String log4jFilePath_unix = "./config/WebServerAgent.profile";
    private static String logFilePath_win = "../../logs/WebServerAgent.log";
    private static String logFilePath_unix = "./logs/WebServerAgent.log";

    static {
        //Create logger .
        fLogger = Logger.getLogger("WebServerMonitor");

        //Setup log4j configuration
        File log4jPropFile = new File(Main.isWindows ? log4jFilePath_win : log4jFilePath_unix);

        //Check config file existence
        Properties props = new Properties();
        // If the profile is missing or unreadable, configuration continues with empty properties
        // and the defaults below.
        if (log4jPropFile.exists()) {
            try {
                props.load(new FileInputStream(log4jPropFile));
            } catch (FileNotFoundException e) {
                // The logger is used here before PropertyConfigurator has run, so these messages
                // go out with whatever log4j setup is in effect at this point.
                getLogger().error("Error: Properties file not found : " + log4jPropFile.getName(), e);
            } catch (IOException e) {
                getLogger().error("Error: Input/Output error : " + log4jPropFile.getName(), e);
            }
        } else {
            getLogger().error("Error: Properties file not found " + log4jPropFile.getName());
        }

        //Get log4j file path from property file
        String logFile = props.getProperty("log4j.appender.logfile.File");

        //Set default value
        if ((logFile == null) || (logFile.length() == 0)) {
            logFile = new String(Main.isWindows ? logFilePath_win : logFilePath_unix);
        }

        //Adjust a path relative to the parent directory
        if (logFile.startsWith("..")) {
            // Windows paths get one more "../" and Unix paths lose their first dot, so
            // "../logs/x.log" becomes "../../logs/x.log" or "./logs/x.log", matching the two
            // profile locations above.
            logFile = Main.isWindows ? ("../" + logFile) : logFile.substring(1);
            props.setProperty("log4j.appender.logfile.File", logFile);
        }
        //Create log file directory if it does not exist already
        File f = new File(logFile);
        // A bare file name has no parent, and then nothing is created.
        if (f.getParent() != null) {

            if (!new File(f.getParent()).exists()) {
                new File(f.getParent()).mkdirs();
            }
        }
        //Set logger to rolling file appender
        props.setProperty("log4j.appender.logfile", "com.dorratra.org.apache.log4j.RollingFileAppender");

        //Configure logger
        PropertyConfigurator.configure(props);
    }

    /**
     * @return logger to be used
     */
    public static Logger getLogger() {
        return fLogger;
    }


}
