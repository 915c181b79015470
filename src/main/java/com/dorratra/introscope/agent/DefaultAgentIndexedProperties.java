package com.dorratra.introscope.agent;

import com.dorratra.util.properties.IndexedProperties;

import java.util.Properties;

/**
 * <p>
 * This class extends IndexedProperties and contains the default connection properties
 * of the agent.
 *
 *@see IAgent
 */
public class DefaultAgentIndexedProperties extends IndexedProperties {

    /**
     * Fixed so serialized instances stay compatible as long as the fields do not change.
     */
    private static final long serialVersionUID= 6022506282128762854L; 

    /**
     * Constructs an IndexedProperties object filled with the default connection properties
     */
    public DefaultAgentIndexedProperties() {
        initialize(); 
    }
    
    /**
     * Constructs an IndexedProperties object with the given defaults
     */
    public DefaultAgentIndexedProperties(Properties defaults) {
        // This constructor skips initialize, so only the given defaults apply.
        super(defaults);
    }

    private void initialize() {
        String connectionHost ="introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT";
        String connectionPort ="introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT";	    
        // Connection order names "DEFAULT", which selects the host and port keys ending in
        // ".DEFAULT" below.
        put("introscope.agent.enterprisemanager.connectionorder", "DEFAULT");
        put(connectionHost,"localhost");
        put( connectionPort,Integer.toString(5001));          
    }    
}
