/*
 * Process-wide Properties loaded once, on the first getInstance call, from PPOracleDB.properties
 * on the class path.
 */
package com.dorratra.powerpack.oracle.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GlobalProperties extends Properties {

	private static GlobalProperties singletonInstance;

	private GlobalProperties() {
		this.loadProperties();
	}

	public static GlobalProperties getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new GlobalProperties();
		}
		return singletonInstance;
	}

	public void loadProperties() {
		InputStream in = null;
		try {
			in = DBConnector.class.getClassLoader().getResourceAsStream(
					"PPOracleDB.properties");
			// A missing resource is not an error: the properties stay empty and every getProperty
			// lookup returns null.
			if (in != null) {
				this.load(in);
			}
		} catch (IOException ioe) {
			System.out.println("Error loading DB properties file. " + ioe.getMessage());
		} finally {
			// Closing in finally releases the stream whether or not the load succeeded.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				System.out.println("Error closing connection");
			}
		}
	}

}
