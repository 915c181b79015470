/*
 * Starts the EMSMonitor agent: main sets up log4j from the agent profile, sends standard output to
 * the same log file, registers a shutdown hook, logs the agent version, checks the monitor
 * properties and required jar files, and then starts the connection manager and controller. The
 * static fields carry state between these steps, so the order in main matters. getAbsoluteLogger
 * must run first, because it sets absoluteLogger and logFileName. metricUtilInit sets logger, and
 * checkRequiedJarfiles sets properties; startMonitoring uses both. Each failed check clears
 * shouldAgentContinue and ends the JVM with System.exit(0).
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.org.apache.log4j.PropertyConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class TibcoEMSMonitor {

	/** Logs trace messages of TibcoEMSMonitor. */
	private static Logger logger;

	/**
	 * Created in getAbsoluteLogger by class name and used for all startup messages, because logger
	 * is only assigned later in metricUtilInit.
	 */
	private static Logger absoluteLogger;

	/** Name of agent log file */
	private static String logFileName;

	/** Contains all agent jar file details. */
	private static Hashtable agentJars = new Hashtable();

	/**
	 * Set only by showClasspathReport, and only ever to true; checkRequiedJarfiles reads it to
	 * decide whether to exit.
	 */
	private boolean missingRequireJars;
	private boolean missingOptionalJars;
	private static TibcoEMSProperties properties;
	/**
	 * Starts true and is cleared just before each System.exit(0) call in checkRequiedJarfiles.
	 */
	private static boolean shouldAgentContinue = true;

	/**
	 * This class contains agent jar file name along with compulsory and present
	 * in classpath information.
	 */

	private class AgentClasspathJar {
		private String name;
		private boolean isCompulsory;
		private boolean presentInClasspath;
		/**
		 * True only when the classpath entry points to a file that is actually on disk;
		 * presentInClasspath alone does not imply this.
		 */
		private boolean exists;

		public AgentClasspathJar(String name, boolean isCompulsory) {
			this.name = name;
			this.isCompulsory = isCompulsory;
		}

		public boolean isExists() {
			return exists;
		}

		public void setExists(boolean exists) {
			this.exists = exists;
		}

		public boolean isCompulsory() {
			return isCompulsory;
		}

		public void setCompulsory(boolean isCompulsory) {
			this.isCompulsory = isCompulsory;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isPresentInClasspath() {
			return presentInClasspath;
		}

		public void setPresentInClasspath(boolean presentInClasspath) {
			this.presentInClasspath = presentInClasspath;
		}

	}

	/**
	 * Map keys are the exact file names that veryfyAgentClasspath compares against the last path
	 * segment, versions included. For example, slf4j-api-1.4.3.jar on the classpath would be
	 * logged as not required, and the 1.4.2 entry would be reported as missing. The list has five
	 * compulsory jars and three optional ones.
	 */
	public void knowAgentJars() {
		AgentClasspathJar jms = new AgentClasspathJar("jms.jar", true);
		AgentClasspathJar tibjms = new AgentClasspathJar("tibjms.jar", true);
		AgentClasspathJar tibjmsadmin = new AgentClasspathJar(
				"tibjmsadmin.jar", true);
		AgentClasspathJar agent = new AgentClasspathJar("Agent.jar", true);
		AgentClasspathJar emsmonitor = new AgentClasspathJar(
				"EMSMonitor.jar", true);
		// Optional here, but checkRequiedJarfiles treats it as mandatory when any server has SSL
		// enabled.
		AgentClasspathJar tibcrypt = new AgentClasspathJar("tibcrypt.jar", false);
		AgentClasspathJar slf4japi = new AgentClasspathJar("slf4j-api-1.4.2.jar", false);
		AgentClasspathJar slf4jsimple = new AgentClasspathJar("slf4j-simple-1.4.2.jar", false);

		agentJars.put("jms.jar", jms);
		agentJars.put("tibjms.jar", tibjms);
		agentJars.put("tibjmsadmin.jar", tibjmsadmin);
		agentJars.put("tibcrypt.jar", tibcrypt);
		agentJars.put("slf4j-api-1.4.2.jar", slf4japi);
		agentJars.put("slf4j-simple-1.4.2.jar", slf4jsimple);
		
		agentJars.put("Agent.jar", agent);
		agentJars.put("EMSMonitor.jar", emsmonitor);
	}

	public TibcoEMSMonitor() {
		try {
			// The hook is registered as soon as the object is built; if registration fails, the
			// stack trace is printed and startup continues.
			Runtime.getRuntime().addShutdownHook(new TibcoEMSShutdownHook());
		} catch (Throwable t) {

			t.printStackTrace();
		}
	}

	public void checkRequiedJarfiles() {
		int count = 0;

		absoluteLogger
				.info("Checking pre-requisite jar files for EMSMonitor agent.");
		properties = TibcoEMSProperties.getInstance();

		// These checks must come before isSSLEnabledOnAnyServer, which loops over the server list
		// that isAnyServerConfigured reads from the properties.
		if (!properties.isPropFileLoaded()) {
			shouldAgentContinue = false;
			System.exit(0);
		}
		if (!properties.isAnyServerConfigured()) {
			shouldAgentContinue = false;
			System.exit(0);
		}

		boolean isSSLEnabledOnAnyServer = properties
				.isSSLEnabledOnAnyServer();

		knowAgentJars();
		// veryfyAgentClasspath ends by calling showClasspathReport, which sets the two missing-jar
		// flags tested below.
		veryfyAgentClasspath();

		if (missingRequireJars) {
			absoluteLogger
					.error("Some mandatory jar files are missing from agent classpath, ending agent application.");
			absoluteLogger
					.info("For more information on pre-requisite jar files, see user documentation of EMSMonitor agent.");
			shouldAgentContinue = false;
			System.exit(0);
		}
		if (missingOptionalJars) {
			absoluteLogger
					.warn("Some optional jar files are missing from agent classpath.");
			absoluteLogger
					.warn("For more information on pre-requisite jar files, see user documentation of EMSMonitor agent.");
			// Only reached when some optional jar is missing. That is enough for this check,
			// because a missing or absent tibcrypt.jar always sets missingOptionalJars.
			if (isSSLEnabledOnAnyServer) {
				AgentClasspathJar tibcrypt = (AgentClasspathJar) agentJars
						.get("tibcrypt.jar");
				if (!tibcrypt.isPresentInClasspath() || !tibcrypt.isExists()) {
					absoluteLogger
							.error("At least one EMS server is configred to connect over SSL, "
									+ "and tibcrypt.jar file is missing from agent classpath, "
									+ "ending agent application.");
					shouldAgentContinue = false;
					System.exit(0);
				}
			}
		}

		absoluteLogger.info("TibcoEMSMonitor.properties loaded successfully.");
	}

	public static boolean shouldAgentContinue() {
		return shouldAgentContinue;
	}

	public static void startMonitoring() {
		// Depends on properties having been set by checkRequiedJarfiles and on logger having been
		// set by metricUtilInit; calling this first would fail.
		properties.readServerInstances();
		TibcoEMSContext.initializeMonitoringLevel();

		TibcoEMSConnectionManager tibcoEMSConnectionManager = TibcoEMSConnectionManager
				.getConnectionManager();			
		tibcoEMSConnectionManager.getEMSConnection();

		TibcoEMSController controller = TibcoEMSController
				.getTibcoEMSController();
		controller.startController();
		controller.scheduleThreads();

		logger.info("EMSMonitor has started successfully.");
	}

	public static void main(String[] args) {
				
		//Get the absolute logger and set current log file name
		getAbsoluteLogger();
		
		//Redirects all standard output to the Agent log file
		redirectStdOutputToLogFile();

		TibcoEMSMonitor instance = new TibcoEMSMonitor();
		// Runs before the jar check so that the version is logged first and logger is assigned.
		metricUtilInit();
		instance.checkRequiedJarfiles();
		startMonitoring();
	}

	public static void metricUtilInit() {
		try {
			// If no agent is available, the stack trace is printed and startup goes on without the
			// version lines; logger is assigned either way.
			IAgent aImpl = AgentShim.getAgent();
			IntroscopeVersion aVersion = new IntroscopeVersion(
					aImpl.IAgent_getStringLocalizer());
			String aReleaseAndBuildString = aVersion
					.IVersion_getReleaseAndBuildString(aImpl
							.IAgent_getStringLocalizer());
			absoluteLogger.info("Starting EMSMonitor agent.");
			absoluteLogger.info("EMSMonitor Agent " + aReleaseAndBuildString);
		} catch (AgentNotAvailableException aAnae) {
			aAnae.printStackTrace();
		}
		
		logger = Logger.getLogger(TibcoEMSMonitor.class);
	}

	public void veryfyAgentClasspath() {
		// The entries are read from java.class.path: from Java 9 on the system class loader is no
		// longer a URLClassLoader. A directory entry that exists gets a trailing "/".
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			try {
				// File.toURI adds a trailing slash for an existing directory, so the name taken
				// below is empty and the entry is skipped.
				urls[i] = new File(paths[i]).toURI().toURL();
			} catch (MalformedURLException e) {
			}
		}

		for (int i = 0; i < urls.length; i++) {
			URI jarPath = null;
			try {
				jarPath = new URI(urls[i].toString());
			} catch (URISyntaxException e) {
			}
			String fullPath = jarPath.getPath();
			// Keeps the text after the last slash: "/opt/lib/tibjms.jar" gives "tibjms.jar", and
			// "/opt/classes/" gives "", which becomes a null jarName.
			String fullJarName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
			String jarName = null;
			if (!fullJarName.equals("")) {
				jarName = fullJarName;
			} else {
				jarName = null;
			}

			if (jarName != null) {
				if (agentJars.containsKey(jarName)) {
					AgentClasspathJar jar = (AgentClasspathJar) agentJars
							.get(jarName);
					jar.setPresentInClasspath(true);
					// Checks the actual path in the entry, so a jar that is named on the classpath
					// but absent is marked present and not existing.
					if (new File(jarPath).exists()) {
						jar.setExists(true);
					}
				} else {
					absoluteLogger.info(jarName
							+ " is not required for EMSMonitor agent classpath.");
				}
			}
		}
		showClasspathReport();
	}

	public void showClasspathReport() {
		// Hashtable iteration order is unspecified, so the report lines may come in any order.
		for (Iterator iterator = agentJars.keySet().iterator(); iterator
				.hasNext();) {
			String jarName = String.valueOf(iterator.next());
			AgentClasspathJar agentJar = (AgentClasspathJar) agentJars
					.get(jarName);
			String name = agentJar.getName();
			boolean isPresent = agentJar.isPresentInClasspath();

			// There are four outcomes: present and existing is silent; present but absent, or not
			// listed at all, warns and sets the required or optional flag according to
			// isCompulsory.
			if (isPresent) {
				if (!agentJar.isExists()) {
					if (agentJar.isCompulsory()) {
						absoluteLogger
								.warn(name
										+ " is present in agent classpath but does not exist. "
										+ "This jar file is required to run agent, provide valid "
										+ "jar file in classpath and run agent again.");
						missingRequireJars = true;
					} else {
						absoluteLogger
								.warn(name
										+ " is present in agent classpath but does not exist.");
						missingOptionalJars = true;
					}

				}

			} else {
				if (agentJar.isCompulsory()) {
					absoluteLogger
							.warn(name
									+ " is not in agent classpath. This jar file is required "
									+ "to run agent, provide valid jar file in classpath "
									+ "and run agent again.");
					missingRequireJars = true;
				} else {
					absoluteLogger.warn(name
							+ " is not in agent classpath.");
					missingOptionalJars = true;
				}

			}
		}
	}

	public static void getAbsoluteLogger() {
		// The directory from the Properties system property is joined to the file name without a
		// separator: "config/" gives "config/IntroscopeAgent.profile", so the value must end with
		// one.
		String propertiesDir = System.getProperty("Properties");
		String file = "IntroscopeAgent.profile";
		String defLogFileDir = "./logs/";
		String defLogFileName = "IntroscopeAgent.log";
		String defaultLogFile = defLogFileDir + defLogFileName;

		absoluteLogger = Logger.getLogger(TibcoEMSMonitor.class.getName());
		
		String agentProperties = propertiesDir.concat(file);
		File agentProp = new File(agentProperties);

		Properties properties = new Properties();

		if (agentProp.exists()) {
			try {
				properties.load(new FileInputStream(agentProp));
			} catch (FileNotFoundException f) {
				System.err.println("Error: " + file + " file not found,"
						+ " agent log can not be redirected to log file.");
			} catch (IOException ioe) {
				System.err.println("Error: Input/Output error with "
						+ agentProp.getName()
						+ ". Agent log can not be redirected to log file.");

			}
		} else {
			System.err.println("Error: " + file + " file not found,"
					+ " agent log can not be redirected to log file.");

		}

		// If the profile could not be read, this Properties object is empty and the default
		// ./logs/IntroscopeAgent.log is used.
		String logFile = properties.getProperty("log4j.appender.logfile.File");

		if (logFile == null || logFile.length() == 0) {
			// Property is missing or has no value.
			System.err.println("Warn: '" + "log4j.appender.logfile.File"
					+ "' has no value in " + file + ","
					+ " assuming " + defaultLogFile
					+ " as a default log file.");
			System.err.println("Warn: Agent log can not be redirected to"
					+ " log file.");
			logFile = defaultLogFile;
		}

		// Below code removes leading '..' from file name and
		// replaces it with very worst case'.'
		// It may happen that customer has provided log file name as '../'
		// followed by its own custom name
		if (logFile.startsWith("..")) {
			// Drops only the first character: "../logs/agent.log" becomes "./logs/agent.log", so
			// the log stays under the working directory.
			logFile = logFile.substring(1);
		}

		// Now, we have log file name with its path, prior to open that file we
		// must check its parent is present or not.
		properties.setProperty("log4j.appender.logfile.File", logFile);
		setLogFileName(logFile);

		File logFileHandle = new File(logFile);

		// getParent is null for a bare name such as "agent.log", which then needs no directory
		// created.
		if (logFileHandle.getParent() != null) {
			File fileDir = new File(logFileHandle.getParent());
			if (!fileDir.exists()) {
				fileDir = new File(logFileHandle.getParent());
				fileDir.mkdirs();
				// Due to the reason of unavailability of logs directory
				// agent MAY reach upto logging that unavailability
				// of directory and starting agent log
			}
		}
		// Whatever the profile says, the logfile appender is forced to the bundled
		// RollingFileAppender before log4j is configured from all the profile's properties.
		properties.setProperty("log4j.appender.logfile",
				"com.dorratra.org.apache.log4j.RollingFileAppender");
		PropertyConfigurator.configure(properties);
	}

	public static String getLogFileName() {
		return logFileName;
	}

	public static void setLogFileName(String logFileName) {
		TibcoEMSMonitor.logFileName = logFileName;
	}
	
	
	public static void redirectStdOutputToLogFile() {
		try {
			// Opens the log file chosen in getAbsoluteLogger in append mode, so printed output is
			// added after the lines already written there.
			System.setOut(new PrintStream(
					new FileOutputStream(getLogFileName(), true)));
		} catch (FileNotFoundException e) {
			absoluteLogger.warn("Standard Output Stream could not be "
					+ "redirected to agent log file."
					+ " EMSMonitor Agent may not be able to log few debug "
					+ "log messages.");
		}
	}
}
