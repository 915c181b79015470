package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import com.dorratra.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilityLogger {
	
	static Logger logger = Logger.getLogger(UtilityLogger.class);
	private static PrintStream fileWriter;
	private static String strDirectoy = "logs";
	private static String fileName = "logs/MQDiscoveryUtility.log";
	private static String fileName1 = "../logs/MQDiscoveryUtility.log";
	private static SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:S");
	/**
	 * Set once when the class loads, so every run header shows the class load time.
	 */
	private static String change = format.format(new Date());
	private static int interactiveMode = -1;//Mode to print to console as well as to log file or only to log file 
	public static final int PRINTTOCONSOLE = 67;//Used for console and log mode 
	public static final int PRINTTOLOG = 76;//Used for default mode only log
	
	/*Initialising Utility Prints to a file log*/
	public static void utilityLoggerInit(String[] cmdLineArgs) {
		
		// One argument "-i" selects console mode; any other single argument leaves the mode as it
		// was.
		if (null != cmdLineArgs && cmdLineArgs.length == 1) {
			String cmdLineArg = cmdLineArgs[0];
			//If command line arguments is "-i" enables interactive mode i.e. MQ Discovery logs will be printed on both console and file
			if (cmdLineArgs != null && cmdLineArg.equalsIgnoreCase("-i")) {
				interactiveMode = PRINTTOCONSOLE;
			}
		}	
		/*Without command line arguments status messages go only to the agent log*/
		else if (null == cmdLineArgs){ 
			interactiveMode = PRINTTOLOG;
		}else{	
			// Two or more arguments set mode 0, which writes neither to the console nor to the
			// agent log.
			interactiveMode = 0;
		}		
			/*Create the log directory and file if they do not exist yet*/	
			try {
				String propLoc = System.getProperty("Properties");
				File file = new File(fileName);
				// The relative path is checked from the working directory; when it exists, writing
				// goes to the Properties system property value plus "../logs" instead.
				if (!file.exists()) {					
					boolean success = (new File(strDirectoy)).mkdir();
					if (success) {
					   if(interactiveMode == PRINTTOCONSOLE){
						   System.out.println("Directory: "+ strDirectoy + " created");
					   }else if(interactiveMode == PRINTTOLOG){
						   logger.info("Directory: "+ strDirectoy + " created"); 
					   }
				   }				   
				   boolean success1 = file.createNewFile();
				   if (success1) {
					   if(interactiveMode == PRINTTOCONSOLE){
						   System.out.println("File: "+ file.getName() + " created");
					   }else if(interactiveMode == PRINTTOLOG){
						   logger.info("File: "+ file.getName() + " created"); 
					   }
				   }
				   fileWriter = new PrintStream(new FileOutputStream(file.getAbsolutePath(), true));
				}else{
					// If the Properties system property is unset this path starts with "null".
					fileWriter = new PrintStream(new FileOutputStream(propLoc+fileName1, true));
				}
				//Printing to file whenever the tool is run
				fileWriter.println("");
				fileWriter.println("Started discovery utility tool at " + change);
		    } catch(FileNotFoundException e){
		    	// fileWriter is only set after the file opens, so on a first failure this message
		    	// is lost.
		    	if (null != fileWriter) {
		    		fileWriter.println(e.getMessage());
		    	}
		    } catch(IOException e) {
		    	if(interactiveMode == PRINTTOCONSOLE){
		    		System.out.println("Unable to create a file in log folder");
					e.printStackTrace();
		    	}else if(interactiveMode == PRINTTOLOG){
					logger.info("Unable to create a file in log folder");
					logger.debug(e);
				}								
		    }
	}
	
	/*Print to an output log file without enabling log property*/
	public static void printLine(String line){
		if(null != line && null != fileWriter){
			if (line.length() == 0){
				fileWriter.println();
			}else{
				fileWriter.println(line);
			}
		}
	}
	
	/*Print to an output log file when log property is enabled*/
	public static void printDebug(String line){
		// Output needs both the utility log flag "true" and an open file; otherwise lines are
		// dropped.
		if(MQMonitorProperties.MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE.equalsIgnoreCase("true") && null != line && null != fileWriter){
			if (line.length() == 0){
				fileWriter.println();
			}else{
				fileWriter.println(line);
			}
		}
	}
	
	public static int getInteractiveMode(){
		return interactiveMode;
	}
	
	public static void setInteractiveMode(int interactiveMode){
		UtilityLogger.interactiveMode = interactiveMode;
	}
}
