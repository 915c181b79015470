/*
 * Opens JDBC connections to every database listed in the shared properties. getConnectionDataList
 * reads the driver, type, credentials and a semicolon-separated hostname/port/db list, and turns
 * each valid combo into a DBConnectionData. initializeDbConnectionList then opens one Connection
 * per entry through DriverManager, after the singleton's constructor has registered the Oracle
 * JDBC driver. The parsed entries are cached on first use, while the connections are opened anew
 * on each getConnectionList call.
 */
package com.dorratra.powerpack.oracle.util;

import com.dorratra.powerpack.oracle.IntroscopeLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.jdbc.driver.OracleDriver;

/**
 * A custom Extension Module for monitoring the performance of an OracleDB --
 * this class represents a DBConnection
 */
public class DBConnector {

	/**
	 * Created lazily by getInstance; its constructor opens the first round of connections.
	 */
	private static DBConnector myDBConnector;

	private static final String DELIMITER = ";";

	private static final ArrayList DEFAULT_EMPTY_ARRAYLIST = new ArrayList();

	private static final DBConnectionDataList DEFAULT_EMPTY_DBCONNECTIONDATALIST = new DBConnectionDataList();

	/**
	 * Holds the connections from the latest successful build; a failed build keeps the previous
	 * value, which is null if the constructor's attempt failed.
	 */
	private ArrayList connectionList;

	// DBConnectionData: driver, DBType, connectionString, username, password
	private DBConnectionDataList connectionDataList;

	private DBConnector() {
		try {
			// The driver is registered before any connection is requested. A failure here or in
			// the first build is only printed, leaving connectionList null.
			DriverManager.registerDriver(new OracleDriver());
			// then, loop over the hostname/sid combos
			this.connectionList = initializeDbConnectionList();
		} catch (SQLException sqle) {
			System.out.println("DBConnector initialization error: "
					+ sqle.getMessage());
		}
	}

	public static DBConnector getInstance() {
		if (myDBConnector == null) {
			myDBConnector = new DBConnector();
		}
		return myDBConnector;
	}

	public ArrayList getConnectionList() throws SQLException {
		// Each call opens a new set of connections and replaces the stored list.
		this.connectionList = this.initializeDbConnectionList();
		return this.connectionList;
	}

	public static DBConnectionDataList getConnectionDataList() {
		final Properties optionsFile = GlobalProperties.getInstance();
		DBConnectionDataList dbConnectionList = new DBConnectionDataList();
		String driver = optionsFile.getProperty("driver");
		String dbType = optionsFile.getProperty("dbType");
		String connectionType = optionsFile.getProperty("connectionType");
		String username = optionsFile.getProperty("username");
		String password = optionsFile.getProperty("password");
		// All combos share the same driver, type, connection type and credentials; a key missing
		// from the properties comes back as null.
		ArrayList dbCombos = processHostnameDbCombos(optionsFile
				.getProperty("hostname-port-db"));
		for (int i = 0; i < dbCombos.size(); i++) {
			DBConnectionData dbConnectionData = (DBConnectionData) dbCombos.get(i);
			dbConnectionData.setDriver(driver);
			dbConnectionData.setDbType(dbType);
			dbConnectionData.setConnectionType(connectionType);
			dbConnectionData.setUsername(username);
			dbConnectionData.setPassword(password);
			dbConnectionList.add(dbConnectionData);
		}
		return dbConnectionList;

	}

	public Connection getDBConnection(DBConnectionData aDBConnectionData)
			throws SQLException {
		return DriverManager.getConnection(aDBConnectionData.getConnectionString(),
				aDBConnectionData.getUsername(), aDBConnectionData.getPassword());
	}

	private ArrayList initializeDbConnectionList() throws SQLException {
		ArrayList dbConnections = new ArrayList();

		// Parsed only on first use, so later calls reuse the same entries.
		if (this.connectionDataList == null) {
			this.connectionDataList = getConnectionDataList();
		}

		// The first failed connection throws, so no list is returned and connections already
		// opened in this call are closed before the exception is rethrown.
		try {
			for (int i = 0; i < this.connectionDataList.size(); i++) {
				dbConnections.add(getDBConnection(this.connectionDataList.get(i)));
			}
		} catch (SQLException sqle) {
			for (int j = 0; j < dbConnections.size(); j++) {
				try {
					((Connection) dbConnections.get(j)).close();
				} catch (SQLException ignored) {
				}
			}
			throw sqle;
		}

		return dbConnections;
	}

	/**
	 * @param hostnameDbCombos -
	 *            each combo is in the form of: hostname/port/db
	 */
	private static ArrayList processHostnameDbCombos(String hostnameDbCombos) {
		ArrayList combos = new ArrayList();
		// Example: "hostA/1521/sales;hostB/1522/hr" yields two entries, and empty segments from
		// ";;" are skipped by the tokenizer.
		StringTokenizer separatedByDelimiter = new StringTokenizer(hostnameDbCombos,
				DELIMITER);
		while (separatedByDelimiter.hasMoreTokens()) {
			StringTokenizer justWithinCurrentCombo = new StringTokenizer(
					separatedByDelimiter.nextToken(), "/");
			// StringTokenizer drops empty tokens, so "hostA//1521/sales" still has three parts,
			// while "hostA/sales" has two and is skipped; any parts after the third are ignored.
			if (justWithinCurrentCombo.countTokens() < 3) {
				IntroscopeLogger.getLogger().warn(
						"Skipping invalid hostname-DB-port combo: "
								+ justWithinCurrentCombo.toString());
				continue;
			}
			DBConnectionData dCD = new DBConnectionData();
			String hostname = justWithinCurrentCombo.nextToken();
			dCD.setHostname(hostname);
			String port = justWithinCurrentCombo.nextToken();
			dCD.setPort(port);
			String db = justWithinCurrentCombo.nextToken();
			dCD.setDb(db);
			combos.add(dCD);
		}
		return combos;
	}
}
