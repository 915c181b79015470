/*
 * Parses command-line arguments into static settings that other classes read. -i on|off sets
 * interactive mode and -p sets the properties directory. The first other argument becomes the
 * alternate user id that PCFConnectionClass uses. The directory ends up in the system property
 * "Properties", which QMProperties.readProperties reads, so readConfProperties must run first.
 */
package com.dorratra.powerpack.websphereMQ.agent.configure;

public class ParseArguments {
	public static boolean isVerbose = true;

	public static boolean isInteractive = true;

	public static String propLocation = "../properties/";

	public static String tempInter = null;

	public static String tempPropLoc = null;

	public static String alternateUserId = null;

	public static void readConfProperties(String[] args) {
		if ((args == null) || (args.length == 0)) {
			printUsageInstructions();
		} else {
			// Each step consumes one argument, or two when a flag takes a value. Only the first
			// -i, the first -p and the first other argument count, because each temp field stops
			// matching once it is set.
			for (int i = 0; i < args.length;) {
				if ((tempInter == null) && (args[i].equalsIgnoreCase("-i"))) {
					// The next argument is taken as the -i value unless it ends with "-p". For
					// example, "-i off -p dir" sets tempInter to "off" and moves on to -p.
					if ((i + 1 < args.length) && (args[(i + 1)] != null) && (!args[(i + 1)].endsWith("-p"))) {
						tempInter = args[(i + 1)];
						i += 2;
					} else {
						// The "xxx" marker means -i appeared without a value, so the default
						// message is printed after the loop.
						tempInter = "xxx";
						i++;
					}
				} else if ((tempPropLoc == null) && (args[i].equalsIgnoreCase("-p"))) {
					if ((i + 1 < args.length) && (args[(i + 1)] != null) && (!args[(i + 1)].equalsIgnoreCase("-i"))) {
						tempPropLoc = args[(i + 1)];
						i += 2;
					} else {
						tempPropLoc = "xxx";
						i++;
					}
				} else if ((alternateUserId == null) && (!args[i].equalsIgnoreCase("-p")) && (!args[i].equalsIgnoreCase("-i"))) {
					// Any other argument is taken as the alternate user id
					alternateUserId = args[i];

					i++;
				} else {
					i++;
				}
			}
			// Any value other than "on", compared without case, turns interactive mode off; for
			// example "-i yes" gives false. When -i is missing entirely, the default message is
			// printed too and the setting stays true.
			if ((tempInter != null) && (!tempInter.equalsIgnoreCase("xxx"))) {
				if (tempInter.equalsIgnoreCase("on")) {
					isInteractive = true;
				} else {
					isInteractive = false;
				}
			}
			else {
				Columnist.printLineToConsole("No value is given for '-i' , taking default value 'on'");
			}
			if ((tempPropLoc != null) && (!tempPropLoc.equalsIgnoreCase("xxx"))) {
				propLocation = tempPropLoc;
			}
			else {
				Columnist.printLineToConsole("No value is given for '-p' , taking default value '../properties/'");
			}

		}

		// The property is also set when no arguments were given, so the default "../properties/"
		// reaches QMProperties.
		System.setProperty("Properties", propLocation);
	}

	private static void printUsageInstructions() {
		Columnist.printLineToConsole("\nUsage: mqQconfigurationSetup [ -i on|off ] [ -p <path/to/properties>/ ]");
		Columnist.printLineToConsole("Default Value for all parameters:");
		Columnist.printLineToConsole(" -i (Interactive) on");
		Columnist.printLineToConsole(" -p ./properties/MQMonitor.properties");
		Columnist.printLineToConsole("No value is given for -i. Taking 'on' as default value.");
		Columnist.printLineToConsole("No MQMonitor.property file given. Taking '../properties/MQMonitor.properties'.\n");
	}

	public static boolean isVerbose() {
		return isVerbose;
	}

	public static boolean isInteractive() {
		return isInteractive;
	}

	public static String getAlternateUserId() {
		return alternateUserId;
	}
}
