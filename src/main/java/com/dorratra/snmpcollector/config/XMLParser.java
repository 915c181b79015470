/*
 * Loads the collector configuration in two passes. Castor unmarshals the whole file, then the
 * parser indexes the definition references by name and resolves each agent's collection names
 * against that index. The first unknown name fails the whole load.
 */
package com.dorratra.snmpcollector.config;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;

import org.exolab.castor.xml.Unmarshaller;

/**
 * XMLParser
 * 
 * Parses an xml configuration 
 * into the SnmpCollectorConfig bean (using castor)
 *
 */
public final class XMLParser 
{
    public SnmpCollectorConfig parseConfigXML(File configFile) throws Exception 
    {
    	Reader reader = new FileReader(configFile);
    	SnmpCollectorConfig scc = (SnmpCollectorConfig) Unmarshaller.unmarshal(SnmpCollectorConfig.class, reader);
    	
        // move references in list into map for association and check
        SnmpCollectionDefReference[] snmpCollectionDefReference = scc.getSnmpCollectionDefReference();        
        // Must be filled before the agent loop, since every lookup below reads it. A repeated
        // reference name keeps only the last definition put.
        HashMap snmpCollectionDefReferenceMap = new HashMap();
        if (snmpCollectionDefReference != null) 
        {
            for (int i = 0; i < snmpCollectionDefReference.length; i++) {
                snmpCollectionDefReferenceMap
                        .put(
                        		snmpCollectionDefReference[i].getName(),
                                snmpCollectionDefReference[i].getSnmpCollectionDef());
            }        	
        }
        
        // build references for snmp collection definitions        
        SnmpCollectorConfig.SnmpAgentConfig[] snmpAgentConfig = scc.getSnmpAgentConfig();
        if (snmpAgentConfig != null)
        {
            for (int i = 0; i < snmpAgentConfig.length; i++) 
            {
            	SnmpCollectorConfig.SnmpCollection[] snmpCollectionArray = snmpAgentConfig[i].getSnmpCollection();
                // A null collection array ends this loop at once, so an agent with no collections
                // is accepted.
                for (int j = 0; snmpCollectionArray != null && j < snmpCollectionArray.length; j++) 
                {
                	String snmpCollectionName = snmpCollectionArray[j].getSnmpCollectionDefName();
                    // Success depends on containsKey rather than a null test on get, so a known
                    // name whose reference holds a null definition passes and assigns null. An
                    // unknown name throws, leaving the entries resolved so far set but returning
                    // no config.
                    if (!snmpCollectionDefReferenceMap.containsKey(snmpCollectionName)) 
                    {
                        throw new Exception("SnmpCollectionDef "
                                + snmpCollectionName + " not defined.");
                    }
                    snmpCollectionArray[j].setSnmpCollectionDef((SnmpCollectionDef) snmpCollectionDefReferenceMap
                                .get(snmpCollectionName));
                }
            }            
        }        
        return scc;
    }

}
