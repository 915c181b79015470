/*
 * Runs a fixed list of SQL queries over JDBC on each poll and passes each returned row to the base
 * class as a name/value pair. Each collect opens a new connection, runs the queries in order and
 * closes every result set, statement and connection. End of scan is reported only when all queries
 * finish. An SQLException logs the failing query and requests a scan restart, and the next collect
 * then returns at once. The driver class is loaded by name on first use.
 */
package com.dorratra.rave.agent.ds.db;

import com.dorratra.rave.agent.ds.ASimplePolledDataSource;
import com.dorratra.rave.agent.ds.exception.DataSourceRuntimeException;
import com.dorratra.rave.agent.ds.exception.RestartCollectionException;
import com.dorratra.rave.agent.ds.exception.RestartScanException;
import com.dorratra.rave.agent.ds.exception.StopCollectionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Collects data from database through JDBC.
 */

public final class DBDataSource 
	extends ASimplePolledDataSource 
{
    private static final String	DB_DATA_SOURCE_TYPE	= "Database Monitor";
    
	private String fDriver;		// JDBC driver class name; loaded via Class.forName(...)
	private String fUrl;		// JDBC Url to database
	private String fUsername;
	private	String fPassword;
	private String[] fQueries;
	private	boolean driverLoaded;
	/**
	 * Set after an SQL failure so the next collect does nothing once, leaving one poll for the
	 * requested scan restart before querying again.
	 */
	private boolean requestedRestart;
	
	public DBDataSource(final String driver, final String url, final String username, final String password, final String[] queries)
	{
		fDriver 		= driver;
		fUrl			= url;
		fUsername		= username;
		fPassword		= password;
		fQueries		= queries;
		driverLoaded	= false;
		requestedRestart = false;
	}   

	protected void init()
	{
	}

    public String toString()
    {
        // The password is masked; a null password prints as null.
        return fDriver + "; " + fUrl + "; " + fUsername + "; " + (fPassword == null ? null : "********");
    }    
	
	public void collect() throws RestartCollectionException, RestartScanException
	{
		if(requestedRestart)
		{
			requestedRestart = false;
			return;
		}
				
	    Connection conn = null;
	    // Holds the query being run so the error log can name it; it stays empty if opening the
	    // connection fails.
	    String query = "";
	    try
		{
		    conn = getConnection();
	        boolean debug = getFeedback().isDebugEnabled();
			for (int i=0; i < fQueries.length; i++)
			{
				Statement stmt = null;
				ResultSet resultSet = null;
				try
				{
					query = fQueries[i]; 
					stmt = conn.createStatement();					
					stmt.execute(query);
					resultSet = stmt.getResultSet();
	
					while (resultSet.next())
					{
						// Column 1 is the name and column 2 the value; any further columns are
						// ignored.
						String name = resultSet.getString(1);
					   	String value = resultSet.getString(2);
					   	
					   	if(name == null)	// Null resource names are unsupported; report and stop collection
					   	{
						    getFeedback().error("Resource name from result set was null! This is unsupported, so stopping collection!");
						    throw new StopCollectionException("Resource name from result set was null!  This is unsupported.  Stopping collection!");
					   	}
					   
					   	// A null value is sent as the text <null>, unlike a null name, which stops
					   	// collection.
					   	value = value==null ? "<null>" : value;
					   	if (debug)
					   	{
							getFeedback().debug("Name: " + name + "; Value: " + value);
					   	}
					   	
					   	handContent(name, value);
					}
			    }
			    finally
			    {
			    	if(resultSet != null)
			    	{
			    		resultSet.close();
			    	}
			    	
			    	if(stmt != null)
			    	{
			    		stmt.close();
			    	}
			    }
			}
			
			// Reached only when every query and row succeeded.
			reportEndOfScan();
		}
		catch (SQLException e)
		{
			getFeedback().error("Error collecting data for context '" + getDSInstance() + "'");
		    getFeedback().error("Could not collect data for SQL: " + query);
		    getFeedback().error(e);

			// An SQLException from any query stops the remaining queries; the finally block still
			// closes the connection.
			requestedRestart = true;
			requestScanRestart();
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{
					getFeedback().error("Failed closing connection for context '" + getDSInstance() + "'");
				}
			}
		}
	}

	private Connection getConnection() throws SQLException
	{
		// Loaded once per instance. If the class is missing the flag stays false, so each later
		// collect tries again and throws DataSourceRuntimeException, which the SQLException
		// handler does not catch.
		if (! driverLoaded)
		{
			try
			{
				Class.forName(fDriver);
			}
			catch (ClassNotFoundException e)
			{
				throw new DataSourceRuntimeException("Couldn't find JDBC driver [" + fDriver + "]");
			}
			
			driverLoaded = true;
		}
		
		Connection conn = null;

		// The URL-only overload is used only when both are null; if just one is null, the
		// three-argument form receives that null.
		if (fUsername == null && fPassword == null)
		{
			conn = DriverManager.getConnection(fUrl);
		}
		else
		{
			conn = DriverManager.getConnection(fUrl, fUsername, fPassword);
		}
		
		return conn;
	}
	
	public void reset()
	{
	}

	public String getDataSourceName()
	{
		return DB_DATA_SOURCE_TYPE;
	}
	
	public void stop()
	{		
	}
}
