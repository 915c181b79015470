/*
 * Runs a console wizard that asks once for a keystore path and password, encrypts the password,
 * and writes both into one or more properties files chosen in turn. main builds the object, init
 * creates the console reader and validator, and run registers a shutdown hook and then launches
 * the wizard. run must follow init because the read helpers use the reader and validator. Each
 * file is handled by a fresh AgentConfigManager.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.encryption;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.util.JLineConsoleReader;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.util.Validator;

public class AgentConfigCmd {

	JLineConsoleReader reader = null;

	Validator validator = null;
	
	KeystoreBean bean = null;
	
	AgentConfigManager agentConfigManager = null;
	
	AgentBrokerConfigManager agentBrokerConfigManager = null;

	public static 	String[] appComments = {  "#************************************************************************#",
											  "#                    Add/Update Keystore Properties                      #",
											  "#************************************************************************#"
											};
											

	
	public AgentConfigCmd() {
		System.out.flush();

	}
	
		
	public void init() {
		reader = new JLineConsoleReader();
		validator = new Validator();
	}

	public final void run() {
		// Add shutdown hook.
		AgentConfigShutdownHook shutDownHook = new AgentConfigShutdownHook(this);

		try {
			Runtime.getRuntime().addShutdownHook(shutDownHook);
		} catch(Throwable t) {
			t.printStackTrace();
		}
		launchWizard();
	}

		
	
	/**
	 * The outer loop runs only once, because System.exit always ends it. Exit status is -1 even on
	 * success; after an exception only the error is printed, not the success message.
	 */
	public void launchWizard() {
		boolean wizFlag = false;
		boolean updateMore = true;
		String propertiesFilePath = null;
		int input = 89;
		while(!wizFlag)
		{

			printStringArray(appComments);
			// The bean is read once, before the loop, so the keystore details entered here go
			// unchanged into every file chosen afterwards.
			bean = readKeystoreProps();
			try {
				while(updateMore){
					propertiesFilePath = readPropertiesProps();
					agentConfigManager = new AgentConfigManager(propertiesFilePath);
					agentConfigManager.updateKeystoreProps(bean);	
					updateMore = readMoreProperties();
				}
				System.out.println("INFO: Keystore properties updated successfully....");
			} catch (Exception e)
			{	
				e.printStackTrace();
			}
		System.exit(-1);	
		}
		
	}
	
	private KeystoreBean readKeystoreProps() {
		
		KeystoreBean bean = null;
		System.out.print(KeystoreBean.KEY_PATH_COMMENT);
		// The default passed here is KEYSTORE_PATH_DEFAULT, which KeystoreBean sets to null.
		String path = validator.getValidPath(reader,KeystoreBean.KEYSTORE_PATH_DEFAULT);
		System.out.print(KeystoreBean.KEY_PASS_COMMENT);
		String pass = reader.readHiddenString();
		
		// Encrypt the input password.
		String encryptedPass = getEncryptedString(pass);
		bean = new KeystoreBean();
		bean.setPath(path);
		bean.setPass(encryptedPass);
		return bean;
	}
	
	
	private String readPropertiesProps()
	{
		System.out.print("Enter the absolute path for properties file: ");		
		String path = validator.getValidPath(reader,KeystoreBean.PROPERTIES_PATH_DEFAULT);
		return path;
	}
	
	private boolean readMoreProperties()
	{
		boolean updateFile = false; 
		String newString = "";
		try{
			System.out.print("\n Press any key to update another file or (q) to quit : ");
			newString = reader.readString();
			// Only "q" or "Q" stops the loop. Empty input or any other text continues it, and a
			// read error returns false, which ends the loop.
			updateFile = !"q".equalsIgnoreCase(newString); 
		}catch (Exception e)
		
		{
			e.printStackTrace();
		}
		return updateFile;		
	}
	
	private String getEncryptedString(String plainText) {
		
		String cypherText = null;
		try {
			// If encryption throws, the trace is printed and null is returned, so the bean then
			// carries a null password.
			cypherText = AgentConfigFactory.instance().getEncryptedString(plainText);
		} catch(Exception e){
			e.printStackTrace();
		}
		return cypherText;
	}
	
	
	private void printStringArray(String[] array)
	{
		for(int i=0;i<array.length;i++)
		{
			System.out.println(array[i]);
			
		}
	}
	

	/**
	 * The hook runs at JVM exit, including the System.exit at the end of the wizard, and calls
	 * shutdown, which has an empty body.
	 */
	private class AgentConfigShutdownHook extends Thread {
		private AgentConfigCmd agentConfigCmd = null;
		
		public AgentConfigShutdownHook(AgentConfigCmd agentConfigCmd) {
			this.agentConfigCmd = agentConfigCmd;
		};
		
		public void run() {
			agentConfigCmd.shutdown();
		}
	}
	
	private void shutdown() {
		
	}
	
	
	
	public static void main(String[] args) {
		
		AgentConfigCmd agentConfigCmd = new AgentConfigCmd();
		agentConfigCmd.init();
		agentConfigCmd.run();
	}

	
}
