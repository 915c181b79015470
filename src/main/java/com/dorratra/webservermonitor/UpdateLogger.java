/*
 * Configures log4j from a properties profile once, when the class is first loaded, and hands out
 * the single named logger used by the config update tool. The static block reads the profile,
 * settles the log file path, creates that file's directory and forces a rolling file appender
 * before applying the properties.
 */
package com.dorratra.webservermonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.org.apache.log4j.PropertyConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class UpdateLogger {
	private static String log4jFilePath = "./config/WebServerAgent.profile"; //$NON-NLS-1$

	private static String logFilePath = "./logs/WebServerAgent.log"; //$NON-NLS-1$

	private static Logger fLogger = null;;

	static {
		// Assigned first so the error branches below can already call getLogger, while log4j is
		// not yet configured.
		fLogger = Logger.getLogger("UpdateMonitorConfig");//$NON-NLS-1$
		File log4jPropFile = new File(log4jFilePath);
		Properties props = new Properties();
		if (log4jPropFile.exists()) {
			try {
				props.load(new FileInputStream(log4jPropFile));
			} catch (FileNotFoundException e) {
				getLogger().error("Error: Properties file not found : " + log4jPropFile.getName(), e); //$NON-NLS-1$
			} catch (IOException e) {
				getLogger().error("Error: Input/Output error : " + log4jPropFile.getName(), e); //$NON-NLS-1$
			}
		} else {
			getLogger().error("Error: Properties file not found " + log4jPropFile.getName()); //$NON-NLS-1$
		}
		String logFile = props.getProperty("log4j.appender.logfile.File");//$NON-NLS-1$
		// An absent or empty file setting falls back to the default log path.
		if (logFile == null || logFile.length() == 0) {
			logFile = new String(logFilePath);
		}
		// Drop one leading dot from a path starting with ".."
		if (logFile.startsWith("..")) {//$NON-NLS-1$
			// "../logs/x.log" becomes "./logs/x.log", and the rewritten value is put back so log4j
			// uses it.
			logFile = logFile.substring(1);
			props.setProperty("log4j.appender.logfile.File", logFile);//$NON-NLS-1$
		}

		File logFileHandle = new File(logFile);
		// Creates missing parent directories so the file appender can open the file; a bare file
		// name has no parent and needs none.
		if ((logFileHandle.getParent() != null)
				&& !(new File(logFileHandle.getParent()).exists())) {
			new File(logFileHandle.getParent()).mkdirs();
		}
		// Replaces whatever appender class the profile named for logfile.
		props.setProperty("log4j.appender.logfile", "com.dorratra.org.apache.log4j.RollingFileAppender");//$NON-NLS-1$ //$NON-NLS-2$
		PropertyConfigurator.configure(props);
	}

	public static Logger getLogger() {
		return fLogger;
	}

}
