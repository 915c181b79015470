/*
 * Like IDBNameFormatter, but the format call also receives a JDBC Connection.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.text.IStringLocalizer;

import java.sql.Connection;

public interface IOracleDBNameFormatter {
	public String format(String o,Connection con,IStringLocalizer strings);
}
