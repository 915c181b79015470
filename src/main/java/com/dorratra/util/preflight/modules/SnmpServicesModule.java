package com.dorratra.util.preflight.modules;

import com.dorratra.util.preflight.KPreflightErrorMessages;
import com.dorratra.util.preflight.PreflightMessage;
import com.dorratra.utilities.properties.Messages;

import java.lang.reflect.Field;

public class SnmpServicesModule extends LibraryListModule implements KPreflightErrorMessages
{
    // Expected SNMP version
    public static final int kExpectedSnmpMajorVersion = 2;
    public static final int kExpectedSnmpMinorVersion = 0;

    public static final String kExpectedSnmpMajorVersionString = Integer.toString(kExpectedSnmpMajorVersion);
    public static final String kExpectedSnmpMinorVersionString = Integer.toString(kExpectedSnmpMinorVersion);
    
    // Constants for accessing the snmp version constants on the server
    private static final String kSnmpVersionClassName  = "com.dorratra.introscope.server.enterprise.entity.snmp.KSnmpVersion";
    private static final String kSnmpMajorVersionFieldName = "kSnmpMajorVersion";
    private static final String kSnmpMinorVersionFieldName = "kSnmpMinorVersion";

	public SnmpServicesModule()
	{
        super( new LibraryDescriptor[] { new LibraryDescriptor( new String[] { "monfox.toolkit.snmp.agent.SnmpAgent",
                                                                               "monfox.toolkit.snmp.agent.SnmpMib",
                                                                               "monfox.toolkit.snmp.metadata.SnmpMetadata",
                                                                               "org.jdom.Document" },
                                                                "The SNMP libraries could not be found." )
                                       },
                "These libraries are stored in SNMPAdapter.jar, which should be in your classpath." );
	}
    
    public PreflightMessage[] IPreflightModule_doCheck()
    {
        // Get the messages from the base class check
        PreflightMessage[] messages = super.IPreflightModule_doCheck();
        
        // Do we have all of the classes?
        boolean successSoFar = true;
        // Any single failed library check skips the version check and the base messages are
        // returned as they are.
        for( int x = 0; x < messages.length; x++ )
        {
            successSoFar = successSoFar && messages[x].isSuccessful();
        }
        
        // Make sure we have support for this version of SNMP
        if( successSoFar )
        {
            // These load when the server loads.
            Class snmpVersionClass = null;
            Field snmpMajorVersionField = null;
            Field snmpMinorVersionField = null;
            
            // These are the values we will retrieve from the server
            // If we fail to retrieve them the values will force failure.
            int actualSnmpMajorVersion = -1;
            // With major set to -1 the comparison below fails whenever the server values cannot be
            // read; the minor value only appears in the error text.
            int actualSnmpMinorVersion = 1;
            
            // Attempt to load the values from the Server.
            // If they are not present we will fail later since they have not changed.
            try
            {
                // Reflection keeps this module from depending on the server classes at compile
                // time; a missing class or field lands in the catch below.
                snmpVersionClass = Class.forName( kSnmpVersionClassName );
                snmpMajorVersionField = snmpVersionClass.getDeclaredField( kSnmpMajorVersionFieldName );
                snmpMinorVersionField = snmpVersionClass.getDeclaredField( kSnmpMinorVersionFieldName );
                
                // Get the actual values
                actualSnmpMajorVersion = snmpMajorVersionField.getInt( null );
                actualSnmpMinorVersion = snmpMinorVersionField.getInt( null );
            }
            catch( Exception e )
            {
                // Don't take any action here:
                // If we get here  the snmp variables were not found so we assume failure.
                // If these values have not changed, they will not be found.
            }
            
            
            // Only the major version must match; a differing minor version still passes.
            if( kExpectedSnmpMajorVersion != actualSnmpMajorVersion )
            {
                String lineSeparator = System.getProperty("line.separator");
                
                StringBuffer errorMessage = new StringBuffer();
                
                // The closing quote assumes the localized prefix opens one.
                errorMessage.append(Messages.getString("SnmpServicesModule.SNMPReportedVersion_Log") +
                                    actualSnmpMajorVersion +
                                    "." +
                                    actualSnmpMinorVersion +
                                    "\"" );
                
                errorMessage.append(lineSeparator);

                errorMessage.append(Messages.getString("SnmpServicesModule.ExpectedVersion_Log",
				                                    kExpectedSnmpMajorVersionString,
                                                    kExpectedSnmpMinorVersionString));
                
                // On a version mismatch the base messages are discarded and only this failure is
                // reported.
                return new PreflightMessage[] { new PreflightMessage(errorMessage.toString(), false, true) };
            }
        }
        
        // Return the base class messages
        return messages;
    }
}
