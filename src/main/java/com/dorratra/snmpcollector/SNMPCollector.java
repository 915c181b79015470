/*
 * Starts the collector by reading the XML config file named by the single argument, setting up
 * console logging if none exists, and starting one CollectionWorker per configured agent. The
 * two-argument main sends System.out to the caller's stream, which is where the metric lines are
 * printed. A static marker object stops a second start. Workers are launched from the constructor,
 * three seconds apart.
 */
package com.dorratra.snmpcollector;

import com.dorratra.org.apache.log4j.Appender;
import com.dorratra.org.apache.log4j.ConsoleAppender;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.org.apache.log4j.PropertyConfigurator;
import com.dorratra.snmpcollector.config.SnmpCollectorConfig;
import com.dorratra.snmpcollector.config.XMLParser;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

public final class SNMPCollector {
	
	/**
	 * Set on the first call of main(String[], PrintStream) and never cleared, so each later call
	 * only logs and then blocks.
	 */
	private static Object fSingletonEnforcer;
	private static final String kLogModule = "SNMPCollector";
	
	public static synchronized void main(String[] args, PrintStream out) throws Exception {
		Logger.getLogger(kLogModule).info("Starting SNMPCollector Plugin...");
		if (fSingletonEnforcer != null) {
			Logger.getLogger(kLogModule).info("Ignoring Plugin restart request. Plugin is already running.");
		} else {
			fSingletonEnforcer = new Object();
			// Every System.out.println in IntroscopeDataReporter goes to this stream from now on,
			// so the redirect must come before any worker starts.
			System.setOut(out);
			main(args);
		}
		
		// keep the plugin thread alive after main(String[]) has returned
		while (true) {
			// The loop sleeps again if the sleep ever ends, so this method never returns normally;
			// an interrupt comes out as InterruptedException.
			Thread.sleep(Long.MAX_VALUE);
		}
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length != 1) {
			System.out.println("USAGE: SNMPCollector <configFileName>");
		}
		
		String configFileName = args[0]; 
		
		// Default logging is applied only when the root logger has no ConsoleAppender, so any
		// existing log4j setup is kept.
		if (!SNMPCollector.isStdoutEnabled()) {
			SNMPCollector.initWithDefaults();
		}
		
		// Parse the config XML file
		Logger.getLogger(kLogModule).info("Parsing Config file..." + configFileName);
		SnmpCollectorConfig config = new XMLParser().parseConfigXML(new File(configFileName));
		Logger.getLogger(kLogModule).info("Config file parsed successfully.");
		
		// Start the snmp collector
		Logger.getLogger(kLogModule).info("Starting SNMP Collector...");
		new SNMPCollector(config);
		Logger.getLogger(kLogModule).info("SNMP Collector started successfully.");
	}
	
	private static void initWithDefaults() {
		// try to set up the logger
		Properties defaultLogProps = new Properties();
		defaultLogProps.setProperty("log4j.rootLogger", "debug, stdout");
		defaultLogProps.setProperty("log4j.appender.stdout","com.dorratra.org.apache.log4j.ConsoleAppender");
		defaultLogProps.setProperty("log4j.appender.stdout.layout", "com.dorratra.org.apache.log4j.PatternLayout");
		defaultLogProps.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%-26d{DATE} [%c, %t] %-5p %x - %m%n");
		PropertyConfigurator.configure(defaultLogProps);
	}
	
	/**
	 * Returns true, if console appender was already configured in root logger.
	 */
	public static boolean isStdoutEnabled() {
		// Any exception while scanning the appenders is swallowed and treated as "no console
		// appender".
		try {
			Enumeration allAppenders = Logger.getRootLogger().getAllAppenders();
			while (allAppenders.hasMoreElements()) {
				Appender appender = (Appender)allAppenders.nextElement();
				if (appender instanceof ConsoleAppender) {
					return true;
				}
			}
		} catch (Exception e) {}
		
		return false;
	}

	public SNMPCollector (SnmpCollectorConfig config) {
		boolean changeDetectorEnabled = config.getChangeDetectorEnabled();
		String rootNode = config.getRootNode();
		
		SnmpCollectorConfig.SnmpAgentConfig[] agentConfigs = config.getSnmpAgentConfig();
		if (agentConfigs != null) {
			for (SnmpCollectorConfig.SnmpAgentConfig agentConfig : agentConfigs) {
				// When change detection is on, the CollectionWorker constructor sleeps 30 s on
				// this thread before starting, so each agent then delays the loop by about 33 s.
				new CollectionWorker(agentConfig, changeDetectorEnabled, rootNode);
				
				// Wait 3 seconds before launching the next worker thread
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException interruptedException) {}
			}
		}
	}
}
