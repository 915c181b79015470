/*
 * Builds the backend metric name for a SQL call. If the traced object is a Statement,
 * SQLNameFormatterUtilities supplies the formatted name. If the object is not a Statement, or that
 * step returns null or throws SQLException, the input string is used with every ':' changed to
 * '%'. Whichever name wins always gets the "Backends|" prefix.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.text.IStringLocalizer;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * A formatter for SQL backends.
 *
 */
public class SQLBackendNameFormatter implements INameFormatter
{
	//a character is used to replace the delimiter (':') in the default formatter
	private final static char kColonReplaceChar = '%';
	/**
	 * Fallback used whenever the Statement-based formatting yields no name. The localizer it
	 * receives is not used.
	 */
	private IDBNameFormatter fDefaultFormatter;
	private IAgent fAgent;
	
	public SQLBackendNameFormatter(IAgent agent)
	{
		fAgent = agent;
		
		fDefaultFormatter = new IDBNameFormatter() {

			public String format(String inString,IStringLocalizer localizer) 
			{			
				// Replaces every colon. For example, "db:5432" becomes "db%5432".
				return inString.replace(':',kColonReplaceChar);
			}
		};
	}
	
	public String INameFormatter_format(String inString,
			InvocationData invoker)
	{
		String result = inString;
		String formattedResult = null; 
		Statement stmt = null; 
		
		Object invocationObject = invoker.getInvocationObject();
		
		if (invocationObject instanceof Statement)
		{
			stmt = (Statement)invocationObject;
			
			SQLNameFormatterUtilities util = SQLNameFormatterUtilities.getInstance();
			try
			{
				// A null result here also sends the name through the colon-replacing fallback
				// below.
				formattedResult = util.getFormattedString(stmt,fAgent.IAgent_getModuleFeedback(),
						fAgent.IAgent_getStringLocalizer());
			}
			catch(SQLException sqle)
			{
				// Only the message is logged at error level. The exception itself goes to the
				// verbose log, and formatting falls back to the default.
				fAgent.IAgent_getModuleFeedback().error("An error occurred formatting SQL backend name");
				fAgent.IAgent_getModuleFeedback().verbose("An error occurred formatting SQL backend name",sqle);
			}
		}
		
		if (formattedResult != null)
		{
			result = formattedResult;
		}
		else
		{
			result = fDefaultFormatter.format(inString,fAgent.IAgent_getStringLocalizer());
		}
		
		// For example, "db%5432" becomes "Backends|db%5432". The prefix is added on both paths.
		result = "Backends|" + result;
		return result;
	}
	

}
