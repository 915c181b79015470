/*
 * Runs an interactive console wizard that writes EMS admin credentials, and optionally SSL
 * settings, into TibcoEMSMonitor.properties through AgentConfigManager. main calls init to create
 * the console reader and validator, and then run, so the wizard always has its input ready.
 * launchWizard loads the property file, reads and saves the credentials, asks about SSL, encrypts
 * the entered password and saves again, then exits the JVM. That exit fires the registered hook,
 * which waits for Enter before shutdown completes.
 */
package com.dorratra.soaextension.tibcoems.agent.encryption;

public class AgentConfigCmd {

	JLineConsoleReader in = null;
	Validator validator = null;
	SSLPropertiesBean bean = null;
	AgentConfigManager agentConfigObj = null; 

	public AgentConfigCmd() {
	    System.out.flush();
	}

	public void init() {
		in = new JLineConsoleReader();
		validator = new Validator();
	}

	public final void run() {
		final AgentConfigShutdownHook shutdownHook = new AgentConfigShutdownHook(this);
		try {
			// If the hook cannot be registered, the error is only printed and the wizard still
			// runs.
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		launchWizard();
	}

	public void launchWizard() {

		int exitValue = -1;
		int option = 1;
		int MAX_OPTIONS = 89;
		printStringArray(appComments);

		agentConfigObj = new AgentConfigManager();
		agentConfigObj.loadPropertyFile();

		try{
			readEMSAdminCredentials();
			agentConfigObj.updateEMSCredentials(EMSUserCredentialBean.getEmsServerProperties());

			System.out.print("\nDo you want to set SSL properties [y/n]: ");
			String sslQuestion = in.readString();
			// Only "y" or "yes", ignoring case, goes on to SSL; any other answer skips it.
			if(sslQuestion.equalsIgnoreCase("Y") || sslQuestion.equalsIgnoreCase("YES")) {
				bean = readSSLProperties();
				agentConfigObj.updateKeystoreProps(bean);
				System.out.println("SSL properties are saved properly in TibcoEMSMonitor.properties file.");
			}
		} catch (Exception e) {
			// Any failure is printed and control still reaches the exit below, so settings saved
			// before the failure stay written.
			e.printStackTrace();
		} 

		System.exit(exitValue);
	}

	private SSLPropertiesBean readSSLProperties() {
		Object[] result = null;
		String path = null;
		String pass = null;

		System.out.print(SSLPropertiesBean.CLIENT_ID_COMMENT);
		path = validator.getValidPath(in, "client.identity");

		System.out.print(SSLPropertiesBean.SSL_PASSWORD_COMMENT);
		pass = in.readHiddenString();
		// If encryption fails, getEncryptedString returns null, and that null is what goes into
		// the bean.
		pass = getEncryptedString(pass);

		SSLPropertiesBean bean = new SSLPropertiesBean();
		bean.setClientIDPath(path);
		bean.setSSLpass(pass);
		return bean;
	}

	private void readEMSAdminCredentials() {
		EMSUserCredentialBean.readCredentials(in, validator);
	}

	/**
	 * Returns encrypted string
	 * @param str String to be encrypted
	 * @return Encrypted String
	 */
	public static String getEncryptedString(String str) {
		try {
			// The shared factory instance supplies the encryption provider; any exception it
			// throws is printed and turned into a null result.
			AgentConfigFactory factory = AgentConfigFactory.instance();
			return factory.getEncryptedString(str);
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	private void printStringArray(String[] str) {
		for(int x = 0; x < str.length; x++) {
			System.out.println(str[x]);
		}
	}
	
	private void shutdown() {
		System.out.print("\nPress Enter key to shutdown the application. ");
		in.readString();
	}

	public static void main(String[] args) {
		AgentConfigCmd commandLineObj = new AgentConfigCmd();
		commandLineObj.init();
		commandLineObj.run();
	}

	private class AgentConfigShutdownHook extends Thread {

		private AgentConfigCmd agentConfigCmd = null;

		public AgentConfigShutdownHook(final AgentConfigCmd agentConfigCmd) {
			this.agentConfigCmd = agentConfigCmd;
		}
		public void run() {
			// Runs during JVM shutdown and holds it until the user presses Enter.
			agentConfigCmd.shutdown();
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	public static String[] appComments = {
		"#************************************************************************#",
		"#          Add/Update EMS user credentials and SSL properties            #",
		"#************************************************************************#"
	};
}
