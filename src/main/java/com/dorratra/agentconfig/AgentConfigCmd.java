package com.dorratra.agentconfig;

/**
 * This class consists of the main logic as that drives the command line wizard.
 * 
 */
public class AgentConfigCmd {
	JLineConsoleReader reader = null;
	AgentProfileEditor profileEditor = null;
	/**
	 * Menu numbers; getChoiceFromUser maps typed input 1 to 4 onto these, and the menu text must
	 * list the same numbers.
	 */
	private static int CHOICE_SELECTION_EDIT_GLOBAL = 1;
	private static int CHOICE_SELECTION_EDIT_TRUSTSTORE = 2;
	private static int CHOICE_SELECTION_LIST_ALL = 3;
	private static int CHOICE_SELECTION_EXIT = 4;
	/**
	 * Indicates whether application is being run on Windows box
	 */
	public static boolean isWindows = (System.getProperty("os.name").indexOf("Windows") > -1);
	
	/**
	 * Indicates whether application is being run from agent config tool script.
	 */
	public static boolean isRunningFromTool = false;

	/**
	 * Default constructor of this class
	 */
	public AgentConfigCmd() {
		System.out.flush();
		// Must be set before AgentConfigManager is built, because that constructor reads this flag
		// to choose the relative config path for the tool.
		isRunningFromTool = true;
	}
	
	/**
	 * Initializes this application.
	 * Creates JLine based console reader and agent profile editor.
	 */
	public void init() {
		reader = new JLineConsoleReader();
		profileEditor = new AgentProfileEditor();
	}

	/**
	 * Main method to run this application. 
	 * Registers a shutdown hook first and then launches the actual wizard.
	 */
	public final void run() {
		// The hook runs on every JVM exit, including System.exit(0) from the Exit choice, so the
		// shutdown message is printed then as well.
		AgentConfigShutdownHook shutDownHook = new AgentConfigShutdownHook(this);
		try {
			Runtime.getRuntime().addShutdownHook(shutDownHook);
		}
        catch (Throwable t) {
        	IntroscopeLogger.getLogger().error("Could not register shutdown hooks to the JVM", t);
        }
		// Logged even if hook registration failed; the wizard still runs without the shutdown
		// message.
		IntroscopeLogger.getLogger().info("Agent config wizard stated successfully...");
		launchWizard();
	}
	
	/**
	 * Drives the actual wizard.
	 * Presents the choices to user and invokes respective methods as per user input.
	 */
	public void launchWizard() {
		boolean wizFlag = false;
		displyWizardHeader();
		// Loops until Exit. System.exit ends the JVM inside the loop, so the loop flag never gets
		// checked again.
		while (!wizFlag) {
			int choice = getChoiceFromUser(reader);
			
			if (choice == CHOICE_SELECTION_EDIT_GLOBAL) {
				profileEditor.editGlobalProperties(reader);
			} else if (choice == CHOICE_SELECTION_EDIT_TRUSTSTORE) {
				profileEditor.editTruststoreProperties(reader);
			} else if (choice == CHOICE_SELECTION_LIST_ALL) {
				profileEditor.listAllProperties();
			} else if (choice == CHOICE_SELECTION_EXIT) {
				wizFlag = true;
				System.exit(0);
			}
		}
	}
	
	/**
	 * Asks user to choose from the available options to configure the profile.
	 * @param reader 
	 * @return
	 */
	private int getChoiceFromUser(JLineConsoleReader reader) {
		//Display all options
		System.out.println("");
		System.out.println("Please select from the following choices available:");
		System.out.println("");
		System.out.println("   1) Edit Global Properties");
		System.out.println("   2) Edit TrustStore Properties");
		System.out.println("   3) List All Properties");
		System.out.println("   4) Exit");
		System.out.println("");
		System.out.println("   Type q any time during configuration to quit");
		System.out.println("");
		System.out.print("Please enter one of the above choices: ");
		
		//Read user's input
		String inputStr = reader.readString();
		// Left at 0 when parsing fails, which falls into the invalid branch below. A non-number
		// therefore prints both error messages.
		int intVal = 0;
		
		try {
			intVal = Integer.parseInt(inputStr);
		} catch(NumberFormatException nfe) {
			System.out.println("ERROR: Invalid Choice, Please enter a number between 1 to " + 4 + ".");
		}
		
		// validate user's input.
		if (intVal == 1) {
			return CHOICE_SELECTION_EDIT_GLOBAL;
		} else if (intVal == 2) {
			return CHOICE_SELECTION_EDIT_TRUSTSTORE;
		} else if(intVal == 3) {
			return CHOICE_SELECTION_LIST_ALL;
		} else if(intVal == 4) {
			return CHOICE_SELECTION_EXIT;
		} else {
			System.out.println("ERROR: Invalid choice. Please try again ...");
    		System.out.println("");
    		// Asks again by recursion, so each invalid entry adds one stack frame until a valid
    		// choice is entered.
    		return getChoiceFromUser(reader);
		}
	}

	public static String[] WIZARD_HEADER = { 
		  "#******************************************************************************#",
	      "#                                                                              #",
	      "#        This wizard helps you to edit the AgentConfig properties              #", 
	      "#                                                                              #",
	      "#******************************************************************************#"};
	
    /**
     * Displays the wizard header to the user when wizard launches.
     */
    private void displyWizardHeader() {
        for (int i = 0; i < WIZARD_HEADER.length; i++) {
            System.out.println(WIZARD_HEADER[i]);
        }
    }
	
	/**
	 * Inner class to shutdown this application.
	 * It is registered as a JVM shutdown hook thread.
	 */
	private class AgentConfigShutdownHook extends  Thread {
		private AgentConfigCmd agentConfigCmd = null;

		public AgentConfigShutdownHook(AgentConfigCmd agentConfigCmd) {
			this.agentConfigCmd = agentConfigCmd;
		}
		
		/**
		 * Called automatically by the JVM when it is terminated.
		 */
		@Override
		public void run() {
			agentConfigCmd.shutdown();
		}

	}
	
	/**
	 * Shutdownes this application.
	 * Prints the shutdown messages to console and log file.
	 */
	private void shutdown() {
		System.out.println("Application shutdown successfully....");
		IntroscopeLogger.getLogger().info("Application shutdown successfully....");
	}
	
    public static void main(String[] args) {
    	AgentConfigCmd agentConfigCmd = new AgentConfigCmd();
        agentConfigCmd.init();
        agentConfigCmd.run();
    }
}
