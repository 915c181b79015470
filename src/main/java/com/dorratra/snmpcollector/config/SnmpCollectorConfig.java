/*
 * Holds the collector's top-level settings: a root node string, a change-detection switch, named
 * references to collection definition files and per-agent connection settings. Castor fills these
 * from the configuration xml. XMLParser.parseConfigXML then walks each agent's SnmpCollection
 * entries and attaches the SnmpCollectionDef whose reference name matches. Until that step has
 * run, getSnmpCollectionDef on an entry returns null.
 */
package com.dorratra.snmpcollector.config;

/**
 * The SnmpCollectorConfig class represents the root element of the collector
 * configuration xml unmarshalled by Castor.
 *
 */
public final class SnmpCollectorConfig 
{
    private String rootNode;
    private boolean changeDetectorEnabled; // default no change detection
    /**
     * Each element parses its own definition file as soon as that file is set. XMLParser keys
     * these references by name, and a later duplicate name replaces an earlier one.
     */
    private SnmpCollectionDefReference[]  snmpCollectionDefReference;
    private SnmpAgentConfig[]             snmpAgentConfig;    
    
    public String getRootNode()
    {
    	return rootNode;
    }
    
    public void setRootNode(String rootNode)
    {
    	this.rootNode = rootNode;
    }
    
    public boolean getChangeDetectorEnabled()
    {
    	return changeDetectorEnabled;
    }
    
    public void setChangeDetectorEnabled(boolean changeDetectorEnabled) 
    {
		this.changeDetectorEnabled = changeDetectorEnabled;
	}

    public SnmpCollectionDefReference[] getSnmpCollectionDefReference() 
    {
        return snmpCollectionDefReference;
    }

    public void setSnmpCollectionDefReference(
            SnmpCollectionDefReference[] snmpCollectionDefReference) 
    {
        this.snmpCollectionDefReference = snmpCollectionDefReference;
    }

    public SnmpAgentConfig[] getSnmpAgentConfig() 
    {
        return snmpAgentConfig;
    }

    public void setSnmpAgentConfig(SnmpAgentConfig[] snmpAgentConfig) 
    {
        this.snmpAgentConfig = snmpAgentConfig;
    }

    /**
     * Describes one polled agent: its protocol and community strings, host, port and frequency,
     * plus the collections to gather from it. Port and frequency are plain ints that stay 0 when
     * unset, and no range is checked here.
     */
    public static final class SnmpAgentConfig 
    {
        private String       protocol;
        private String       communitystring;
        private String       host;
        private int          port;
        private int          frequency;
        private SnmpCollection[]  snmpCollection;

        public String getHost() 
        {
            return host;
        }

        public void setHost(String host) 
        {
            this.host = host;
        }

        public int getPort()
        {
            return port;
        }

        public void setPort(int port) 
        {
            this.port = port;
        }

        public String getProtocol()
        {
            return protocol;
        }

        public void setProtocol(String protocol)
        {
            this.protocol = protocol;
        }

        public String getCommunityString()
        {
            return communitystring;
        }

        public void setCommunityString(String communitystring)
        {
            this.communitystring = communitystring;
        }

        public SnmpCollection[] getSnmpCollection()
        {
            return snmpCollection;
        }

        public void setSnmpCollection(SnmpCollection[] snmpCollection)
        {
            this.snmpCollection = snmpCollection;
        }

        public int getFrequency() 
        {
            return frequency;
        }

        public void setFrequency(int frequency) 
        {
            this.frequency = frequency;
        }
    }

    /**
     * Links an agent to a definition by name. The config supplies snmpCollectionDefName, and
     * XMLParser fills snmpCollectionDef afterwards, so every entry naming the same definition
     * holds one shared SnmpCollectionDef object.
     */
    public static final class SnmpCollection 
    {
        private String snmpCollectionDefName;
        private SnmpCollectionDef  snmpCollectionDef;

        public SnmpCollectionDef getSnmpCollectionDef() 
        {
            return snmpCollectionDef;
        }

        public void setSnmpCollectionDef(SnmpCollectionDef snmpCollectionDef) 
        {
            this.snmpCollectionDef = snmpCollectionDef;
        }

        public String getSnmpCollectionDefName() 
        {
            return snmpCollectionDefName;
        }

        public void setSnmpCollectionDefName(String collectionDefName) 
        {
            this.snmpCollectionDefName = collectionDefName;
        }
    }

}
