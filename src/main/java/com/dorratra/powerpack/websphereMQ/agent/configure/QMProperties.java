/*
 * Loads MQMonitor.properties from the directory named by the system property "Properties". It
 * builds one QueueManagerProperties for each name in mq.monitor.list, reading keys prefixed
 * "<name>." for host, port, channel, CCSID, SSL and cipher. addHandShakeQMProperties reads the
 * table that readProperties loaded, so it must follow a successful readProperties. An SSL entry
 * calls checkSSLKeyPath, which sets the JVM-wide javax.net.ssl system properties.
 */
package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.encryption.AgentConfigFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class QMProperties {
	private static boolean sslVariableSet = false;
	private static Properties properties;

	/**
	 * Returns null when the file is missing, cannot be read, or mq.monitor.list is empty.
	 */
	public static ArrayList readProperties() {
		ArrayList allQMs = new ArrayList();
		int ccsid = -1;
		String propLoc = System.getProperty("Properties");
		int length = propLoc.length();
		// Expects a non-empty directory value. A missing trailing separator is added, so
		// "../properties" becomes "../properties/" on Unix.
		if ((propLoc.charAt(length - 1) != '/') && (propLoc.charAt(length - 1) != '\\')) {
			propLoc = propLoc.concat(String.valueOf(File.separatorChar));
		}
		properties = new Properties();
		try {
			properties.load(new FileInputStream(propLoc + "MQMonitor.properties"));
		} catch (FileNotFoundException e) {
			Columnist.printLineToConsole("MQMonitor.properties could not be loaded, not able to start application. Check if MQMonitor.properties exist in properties folder");

			return null;
		} catch (IOException e) {
			Columnist.printLineToConsole(e.getMessage());

			return null;
		}

		String tempList = properties.getProperty("mq.monitor.list");
		if ((tempList == null) || (tempList.length() == 0)) {
			Columnist.printLineToConsole("No Queue Manager name found in mq.monitor.list. Ending applicaiton since 'mq.monitor.list' must be configured with at least one queue manager to run.");

			return null;
		}

		// A negative limit keeps trailing empty entries, so "QM1,QM2," yields three entries and
		// the third has an empty name.
		String[] mqMonitorList = tempList.split(",", -2);

		for (String element : mqMonitorList) {
			String sslEnable = "xxx";

			QueueManagerProperties qmProperties = new QueueManagerProperties();

			String QMName = element.trim();

			qmProperties.setQMName(QMName);

			qmProperties.setHostName(readProperty(properties, QMName.concat(".host"), ""));

			// The port defaults to 1414 and the CCSID to 819; a non-numeric value throws
			// NumberFormatException, which is not caught here.
			int port = Integer.parseInt(readProperty(properties, QMName.concat(".port"), "1414"));

			qmProperties.setPort(port);

			String channelName = readProperty(properties, QMName.concat(".channelname"), "");

			qmProperties.setChannelName(channelName);

			ccsid = Integer.parseInt(readProperty(properties, QMName.concat(".character.set"), "819"));

			qmProperties.setCcsid(ccsid);

			sslEnable = readProperty(properties, QMName.concat(".ssl"), "disable");
			if ((sslEnable != null) && (sslEnable.equalsIgnoreCase("enable"))) {
				qmProperties.setSslEnable("enable");

				String cipherSpec = readProperty(properties, QMName.concat(".channel.ssl.cipherspec"), "NODEFAUT");

				// The configured name is translated through Constants.cipherMap. An unmapped name
				// sets no cipher, so PCFConnectionClass adds no cipher suite.
				cipherSpec = (String) Constants.cipherMap.get(cipherSpec);

				if (cipherSpec != null) {
					qmProperties.setCipherSpec(cipherSpec);
				}

				// The static flag limits key store setup to one run across all SSL entries;
				// addHandShakeQMProperties runs it regardless of the flag.
				if (!sslVariableSet) {
					checkSSLKeyPath(properties);
				}
			}
			allQMs.add(qmProperties);
		}

		return allQMs;
	}

	/**
	 * Never returns null, because every caller passes a non-null default; both found and default
	 * values come back trimmed.
	 */
	private static String readProperty(Properties properties, String key, String defaultValue) {
		String value = properties.getProperty(key, defaultValue);
		return value.trim();
	}

	/**
	 * Relies on the static properties table that readProperties loaded; calling it earlier leaves
	 * that table null.
	 */
	public static void addHandShakeQMProperties(ArrayList allQMs) {
		QueueManagerProperties qmProperties = new QueueManagerProperties();

		qmProperties.setQMName("HandShakeQM");

		qmProperties.setHostName(readProperty(properties, "handshake.qm.host", "localhost"));

		int port = Integer.parseInt(readProperty(properties, "handshake.qm.port", "1414"));

		qmProperties.setPort(port);

		// This default is non-empty, so PCFConnectionClass never falls back to SYSTEM.DEF.SVRCONN
		// for the handshake queue manager.
		qmProperties.setChannelName(readProperty(properties, "handshake.qm.channelname", "SYSTEM.AUTO.SVRCONN"));

		int ccsid = Integer.parseInt(readProperty(properties, "handshake.qm.character.set", "819"));

		qmProperties.setCcsid(ccsid);

		String sslEnable = readProperty(properties, "handshake.qm.ssl", "disable");
		if (sslEnable.equalsIgnoreCase("enable")) {
			qmProperties.setSslEnable("enable");

			String cipherSpec = readProperty(properties, "handshake.qm.channel.ssl.cipherspec", "NODEFAUT");

			cipherSpec = (String) Constants.cipherMap.get(cipherSpec);

			if (cipherSpec != null) {
				qmProperties.setCipherSpec(cipherSpec);
			}

			checkSSLKeyPath(properties);
		}

		// Writes shared static state in Constants, which MQVerifier.checkHandShakeQueue later
		// reads.
		Constants.CA_WILY_HANDSHAKE_QUEUE = readProperty(properties, "handshake.queue", "CA_WILY_HANDSHAKE");
		qmProperties.setHandShakeQM(true);

		allQMs.add(qmProperties);
	}

	/**
	 * Each store path is set as a system property only when its file exists. The key store
	 * password is set only when a key store was found and decryption did not return null. The flag
	 * is set even when neither path is configured.
	 */
	public static void checkSSLKeyPath(Properties properties) {
		String trustStore;
		String encryptedPassword = "";
		String keyStorePassword = "";

		if ((trustStore = properties.getProperty("truststore.path")) != null) {
			replaceBackSlash(trustStore);
			File file = new File(trustStore);
			boolean exists = file.exists();
			if (!exists)
				Columnist.printLineToConsole("The trustStore file is missing or the path is incorrect.");
			else {
				System.setProperty("javax.net.ssl.trustStore", trustStore);
			}

		}

		String keyStore;
		if ((keyStore = properties.getProperty("keystore.path")) != null) {
			replaceBackSlash(keyStore);

			File file = new File(keyStore);
			boolean exists = file.exists();
			if (!exists) {
				Columnist.printLineToConsole("The keyStore file is missing or the path is incorrect.");
			} else {
				System.setProperty("javax.net.ssl.keyStore", String.valueOf(keyStore));

				if ((encryptedPassword = properties.getProperty("keystore.password")) != null)
					keyStorePassword = getDecryptedString(encryptedPassword);
				else {
					Columnist.printLineToConsole("KeyStore password is missing.");
				}

				if (keyStorePassword != null) {
					System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
				} else {
					Columnist.printLineToConsole("KeyStore password is missing.");
				}
			}

		}

		sslVariableSet = true;
	}

	/**
	 * Splits on backslashes and rejoins with the platform separator, dropping empty pieces. For
	 * example, "a\b\c" becomes "a/b/c" on Unix.
	 */
	private static String replaceBackSlash(String string) {
		StringTokenizer st = new StringTokenizer(string, "\\");
		StringBuffer sb = new StringBuffer();
		if (st.hasMoreTokens()) {
			sb.append(st.nextToken());
		}
		while (st.hasMoreTokens()) {
			sb.append(File.separator).append(st.nextToken());
		}
		return sb.toString();
	}

	/**
	 * Returns null when decryption throws, after printing the stack trace; checkSSLKeyPath then
	 * reports the password as missing.
	 */
	public static String getDecryptedString(String encryptedPassword) {
		String plainText = null;
		try {
			plainText = AgentConfigFactory.instance().getDecryptedString(encryptedPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plainText;
	}
}
