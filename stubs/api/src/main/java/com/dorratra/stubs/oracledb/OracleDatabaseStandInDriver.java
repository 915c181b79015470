/*
 * Stand-in for an Oracle database server, which cannot run here. A JDBC driver that accepts the URLs
 * the database monitor builds, jdbc:oracle:<connection type>:@<host>:<port>:<database>, and hands each
 * connection on to the PostgreSQL database of the same host, port and name through the org.postgresql
 * driver, which does the real work. It registers itself beside the real driver
 * (META-INF/services/java.sql.Driver) when this jar is on the class path.
 */
package com.dorratra.stubs.oracledb;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDatabaseStandInDriver implements Driver {
    private static final String kPrefix = "jdbc:oracle:";

    static {
        try {
            DriverManager.registerDriver(new OracleDatabaseStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        String postgresUrl = toPostgresUrl(url);
        return postgresUrl == null ? null : new org.postgresql.Driver().connect(postgresUrl, info);
    }

    public boolean acceptsURL(String url) {
        return toPostgresUrl(url) != null;
    }

    /** jdbc:oracle:thin:@h:p:db to jdbc:postgresql://h:p/db; null for any other URL. */
    static String toPostgresUrl(String url) {
        // Only the @host:port:database form is accepted; the Oracle driver also takes
        // //host:port/service and descriptor URLs, which give null here.
        int at = url == null || !url.startsWith(kPrefix) ? -1 : url.indexOf(":@");
        if (at < 0) {
            return null;
        }
        String[] hostPortDb = url.substring(at + 2).split(":");
        return hostPortDb.length != 3 ? null : "jdbc:postgresql://" + hostPortDb[0] + ":" + hostPortDb[1] + "/" + hostPortDb[2];
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
