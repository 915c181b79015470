/*
 * Contract for turning a string into a database name, given a localizer.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.util.text.IStringLocalizer;

public interface IDBNameFormatter {
	public String format(String o,IStringLocalizer strings);
}
