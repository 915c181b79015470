/*
 * Carries the keystore path and encrypted password from the wizard to the config managers. It also
 * holds the shared prompt texts, default paths and the pieces used to build property keys.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.encryption;

public class KeystoreBean {

	private String path;
	private String pass;
	public static final String KEYSTORE_PROP_ID = "keystore";
	public static final String DELIMETER = ".";
	/**
	 * These are not final, so any class can reassign them and change the keys that later updates
	 * write.
	 */
	public static String PROP_KEYSTORE_PATH ="path";
	public static String PROP_KEYSTORE_PASSWORD ="password";
	public static String PROPERTIES_PATH_DEFAULT = "./properties/MQMonitor.properties";
	/**
	 * Null, so no default keystore path is offered when prompting.
	 */
	public static String KEYSTORE_PATH_DEFAULT = null;
	public static String KEY_PATH_COMMENT = "Enter Keystore path: ";
	public static String KEY_PASS_COMMENT = "Enter Keystore password: ";
	
	public static String[] keyStoreComments = {"#************************************************************************#",
  											 "#                            Keystore Properties                           #",
  											 "#************************************************************************#"
  											};
	
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPass() {
		return pass;
	}
	
	public void setPass(String pass) {
		this.pass = pass;
	}
}
