package com.dorratra.snmpcollector.config;

import java.io.FileReader;
import java.io.Reader;

import org.exolab.castor.xml.Unmarshaller;

/**
 * The SnmpCollectionDefReference class names a collection definition and
 * loads it from its definition file.
 * 
 * The definition xml is unmarshalled by Castor.
 *  
 */
public class SnmpCollectionDefReference {

    private String                  name;
    private String                  definitionFile;
    private SnmpCollectionDef snmpDefs;

    public String getDefinitionFile() {
        return definitionFile;
    }

    /**
     * Setting the file path also parses it at once, so a missing or malformed file fails here with
     * an exception, after the path field has already been updated.
     */
    public void setDefinitionFile(String definitionFile) throws Exception {
        this.definitionFile = definitionFile;
        // parse xml and set var
        Reader reader = new FileReader(definitionFile);
        // The unmarshal replaces any definition set earlier through setSnmpCollectionDef.
        this.snmpDefs = (SnmpCollectionDef) Unmarshaller
                .unmarshal(SnmpCollectionDef.class, reader);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SnmpCollectionDef getSnmpCollectionDef() {
        return snmpDefs;
    }

    /**
     * Lets a definition be set directly without reading a file; a later setDefinitionFile call
     * overwrites it.
     */
    public void setSnmpCollectionDef(SnmpCollectionDef snmpDefs) {
        this.snmpDefs = snmpDefs;
    }
}
