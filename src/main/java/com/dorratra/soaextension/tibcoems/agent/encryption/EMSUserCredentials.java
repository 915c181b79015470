package com.dorratra.soaextension.tibcoems.agent.encryption;

/**
 * The user name and encrypted password entered for one EMS server, as the credential tool writes
 * them to "<name>.username" and "<name>.password".
 */
public class EMSUserCredentials {

	private String userName;
	private String password;

	/**
	 * Both values are stored as given, with no check for null or empty.
	 */
	public EMSUserCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
