/*
 * String constants for the credential setup: key suffixes added to server names, the properties
 * file name shown in messages, and the comma that splits the server list.
 */
package com.dorratra.soaextension.tibcoems.agent.encryption;

public class Constants
{
    public static final String EMPTY_STRING = "";
    public static final String USERNAME_PART_KEY = ".username";
    public static final String PASSWORD_PART_KEY = ".password";
    public static final String PROP_FILE = "TibcoEMSMonitor.properties";
    public static final String DELIMITTER = ",";
    public static final String PROPERTIES_DIR = "Properties";
    public static final String EMS_SERVER_LIST = "ems.server.lis";
    public static final String HASH = "#";
    
    
}
