/*
 * Static state, shared by every caller, holds the EMS server list text and a map from each server
 * name to the credentials entered for it. setEmsServerList must be called first. readCredentials
 * then splits the list on commas, asks about each server, and stores what readProperty returns. If
 * the list is null or empty, the process ends with status 1.
 */
package com.dorratra.soaextension.tibcoems.agent.encryption;

import java.util.HashMap;
import java.util.StringTokenizer;

public class EMSUserCredentialBean {

	private static HashMap emsServerProperties = new HashMap();
	private static String emsServerList;
	public static String EMS_USER_COMMENT = "Enter admin user id : ";
	public static String EMS_PASS_COMMENT = "Enter password : ";

	public static HashMap getEmsServerProperties() {
		return emsServerProperties;
	}

	public static void readCredentials(JLineConsoleReader reader ,Validator validator){

		if (emsServerList != null && !emsServerList.equals("")) {
			StringTokenizer tokens = new StringTokenizer(emsServerList,Constants.DELIMITTER); //split the server list by ","
			
			while (tokens.hasMoreElements()) {
				String serverName = tokens.nextToken().trim();
				// These build key names, for example "ems1" gives "ems1.username" and
				// "ems1.password".
				String userName = serverName.concat(Constants.USERNAME_PART_KEY);
				String password = serverName.concat(Constants.PASSWORD_PART_KEY);
				
				System.out.print("Do you want to set user credential for "+ serverName + " [y/n]:");
				String input = reader.readString();
				// Any other answer, including an empty line, skips the server and leaves no map
				// entry for it.
				if (input.equalsIgnoreCase("Y") || input.equalsIgnoreCase("YES")) {
					EMSUserCredentials emsUserCredentials = readProperty(serverName,userName, password,reader,validator);
					// A server named twice in the list keeps only its last credentials.
					emsServerProperties.put(serverName, emsUserCredentials);
				}
			}
		} else {
			System.out.println("No EMS server is configured in "+ Constants.PROP_FILE +", ending application.");
			System.exit(1);
		}
	}

	/**
	 * Reads the user name and password for an EMS server and returns them with the password encrypted.
	 */
	public static EMSUserCredentials readProperty(String serverName, String userName, String password, JLineConsoleReader reader, Validator validator){

		System.out.print(EMS_USER_COMMENT);
		String user = reader.readString();
		// An empty entry falls back to "admin".
		if(user==null || user.equals("")){
			System.out.println("Invalid user name is given, assuming 'admin' as a default value.");
			user="admin";
		}
		
		System.out.print(EMS_PASS_COMMENT);
		String pass = reader.readHiddenString();
		
		// Only the password is encrypted; the user name is stored as typed.
		pass = AgentConfigCmd.getEncryptedString(pass);
		
		return new EMSUserCredentials(user, pass);
	}

	public static void setEmsServerList(String emsServerProp) {
		

		// Only the text after the first '=' is kept, so "ems.server.list=a,b" gives "a,b". Input
		// with no '=' leaves the earlier list unchanged.
		int tokenIndex = emsServerProp.indexOf("=");
		

		if (tokenIndex != -1) {
			emsServerList = emsServerProp.substring(tokenIndex+1);
			
		}
	}

	public static String getEmsServerList() {
		return emsServerList;
	}
	
}
