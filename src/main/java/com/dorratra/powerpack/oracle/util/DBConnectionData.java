/*
 * Mutable bean holding one database's connection parts and credentials; it is built with the
 * no-argument constructor and filled through setters. getConnectionString joins six of the fields
 * into a JDBC URL, while username and password stay separate for the caller.
 */
package com.dorratra.powerpack.oracle.util;

/**
 * The connection data of one monitored database: hostname, port and database come from one
 * hostname-port-db combo, the rest from the properties shared by all databases.
 */
public class DBConnectionData {

	private String hostname;

	/**
	 * Kept as text and inserted into the URL unchecked.
	 */
	private String port;

	private String db;

	private String driver;

	private String dbType;

	private String connectionType;

	private String username;

	/**
	 * Not used by getConnectionString; it is only handed back by getPassword.
	 */
	private String password;

	/**
	 * Every field starts out null.
	 */
	public DBConnectionData() {
	}

	/**
	 * driver:dbType:connectionType:@hostname:port:db, e.g. jdbc:oracle:thin:@dbhost:1521:ORCL
	 */
	public String getConnectionString() {
		// A field left null appears as the text "null"; for example, with no port set the result
		// is "jdbc:oracle:thin:@dbhost:null:ORCL".
		return getDriver() + ":" + getDbType() + ":" + getConnectionType() + ":@"
				+ getHostname() + ":" + getPort() + ":" + getDb();
	}

	public String getHostname() {
		return this.hostname;
	}

	public void setHostname(String aHostname) {
		this.hostname = aHostname;
	}

	public String getPort() {
		return this.port;
	}

	public void setPort(String aPort) {
		this.port = aPort;
	}

	public String getDb() {
		return this.db;
	}

	public void setDb(String aDb) {
		this.db = aDb;
	}

	public String getDriver() {
		return this.driver;
	}

	public void setDriver(String aDriver) {
		this.driver = aDriver;
	}

	public String getDbType() {
		return this.dbType;
	}

	public void setDbType(String aDbType) {
		this.dbType = aDbType;
	}

	public String getConnectionType() {
		return this.connectionType;
	}

	public void setConnectionType(String aConnectionType) {
		this.connectionType = aConnectionType;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String aUsername) {
		this.username = aUsername;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String aPassword) {
		this.password = aPassword;
	}

}
