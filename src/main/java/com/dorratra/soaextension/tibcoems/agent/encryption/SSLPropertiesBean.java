/*
 * Holds a client identity certificate path and its SSL password as instance state. Static fields
 * supply the property keys, prompts, defaults and a banner for the SSL section of a properties
 * file.
 */
package com.dorratra.soaextension.tibcoems.agent.encryption;

public class SSLPropertiesBean {

	private String clientIDPath;
	private String SSLpass;
	/**
	 * Key names under which the path and password are written.
	 */
	public static final String CLIENT_ID = "client.identity";
	public static final String SSL_PASSWORD = "ssl.password";
	public static String PROP_KEYSTORE_PATH = "path";
	public static String PROP_KEYSTORE_PASSWORD = "password";
	public static String PROPERTIES_PATH_DEFAULT = "./properties/EMSMonitor.properties";
	/**
	 * No keystore path is assumed unless one is assigned.
	 */
	public static String KEYSTORE_PATH_DEFAULT = null;
	public static String CLIENT_ID_COMMENT = "Enter client id certificate path : ";
	public static String SSL_PASSWORD_COMMENT = "Enter Password for client identity certificate : ";
	/**
	 * Three '#'-prefixed lines, so a properties file treats the banner as comments.
	 */
	public static String[] keyStoreComments = { "#************************************************************************#", "#                            SSL Properties                              #",
		"#************************************************************************#" };

	public  void setClientIDPath(String clientIDPath) {
		this.clientIDPath = clientIDPath;
	}
	
	public  void setSSLpass(String SSLpass) {
		this.SSLpass = SSLpass;
	}

	public  String getClientIDPath() {
		return clientIDPath;
	}

	public  String getSSLpass() {
		return SSLpass;
	}
}
