package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import java.util.ArrayList;

public final class QMDiscoverUtil 
{	
	
	/**
	 ************************************************************************
	 * Returns host name from connection name property
	 * @param connectionName connection name in the form host(port)
	 * @return hostName The host name determined
	 ************************************************************************
	 */
	public static String getHostConnName(String connectionName)
	{
		String hostName = null;
		if (connectionName != null) {
				connectionName = connectionName.trim();
				// For "host1(1414)" the host is "host1"; input without a bracket comes back whole,
				// trimmed.
				String[] connameArray = connectionName.split("\\(");
				hostName = connameArray[0];
		 	}
		return hostName;
	}

	

	/**
	 ************************************************************************
	 * Returns port from connection name property
	 * @param connectionName connection name in the form host(port)
	 * @return port Port associated with it, 1414 if none is given
	 ************************************************************************
	 */
	public static int getPortConn(String connectionName)
	{
		int port = 1414;
		if (connectionName != null) {
				connectionName = connectionName.trim();
				String[] connameArray = connectionName.split("\\(");
				if (connameArray.length > 1) {
						// For "host1(1414)" this gives 1414; a non-numeric port throws
						// NumberFormatException to the caller.
						port = Integer.valueOf(connameArray[1].split("\\)")[0]);
				}
		}
		return port;
	}
	
	
	public static String convertToString(ArrayList<String> qmgrList, String delimiter) {
		// An empty list gives an empty string and a null list throws.
		if (qmgrList.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		for (String discoveryData : qmgrList) {
			sb.append(discoveryData + delimiter);
		}
		// Drops the one trailing delimiter, so "a", "b" with "," gives "a,b".
		sb.delete(sb.length() - delimiter.length(), sb.length());
		return sb.toString();
	}
}
