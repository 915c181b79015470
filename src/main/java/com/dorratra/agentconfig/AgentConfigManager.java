package com.dorratra.agentconfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * This class handles the core functionalities for the Agent config file.
 * It can parse the properties file and helps in rewriting the file by preserving
 * the contents.
 * 
 */
public class AgentConfigManager  {
	/**
	 * One entry per raw file line, kept in file order, so comments and layout survive a rewrite.
	 * Edits replace the whole list.
	 */
	private LinkedList fileContents = null;
    private File propFile = null;
    private Properties agtProps = null;
    private String agentConfigFlie = null;
    private String agentConfigFlie_win = "../../config/AgentConfig.properties";
    private String agentConfigFlie_unix = "./config/AgentConfig.properties";
	
    /**
	 * Default constructor of this class
	 */
    public AgentConfigManager() {
    	// Determine common config file.
    	if (AgentConfigCmd.isRunningFromTool) {
    		agentConfigFlie = agentConfigFlie_unix;
    	}
    	else {
    		agentConfigFlie = AgentConfigCmd.isWindows ? agentConfigFlie_win : agentConfigFlie_unix;
    	}

    	propFile = new File(agentConfigFlie);
    	
		if (!propFile.exists()) {
			IntroscopeLogger.getLogger().error("Property file: " + agentConfigFlie + " does not exist.");
		}
		// Both loads still run on a missing file: the properties stay empty and the line list
		// stays empty, which later makes updates write the full header.
		agtProps = loadProperties(propFile);
		loadFileContents(propFile);
    }
	
    /**
     * Loads the contents of file into a linked list.
     * @param file
     */
    private void loadFileContents(File file) {
    	String nextLine = null;
    	BufferedReader reader = null;
    	fileContents = new LinkedList();
    	try {
    		reader = new BufferedReader(new FileReader(file));
		    nextLine = reader.readLine();
		    while(nextLine != null) {
		    	fileContents.add(nextLine);
		    	nextLine = reader.readLine();
		    }
    	} catch(Exception e) {
    		IntroscopeLogger.getLogger().error("Error reading file: " + propFile);
    	} finally {
    		if (reader != null) {
    			try {
    				reader.close();
    			} catch(IOException ioe) {
    				IntroscopeLogger.getLogger().error("Error while closing the file: " + propFile);
    			}
    		}
    	}
    	
    }
    
    /**
     * Loads all the properties from the file.
     * @param file
     * @return
     */
    private Properties loadProperties(File file) {
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			IntroscopeLogger.getLogger().error("Property File Not Found :" + file.getName());
		} catch (IOException e) {
			IntroscopeLogger.getLogger().error("Input/Output Error :" + file.getName());
		}
		return prop;
	}

    /**
     * Parses the AgentConfig file and return the properties in a populated bean.
     * @return
     */
    public AgentConfigBean readAgentConfigProps(String fileName) {
    	if (fileName != null) {
    		agentConfigFlie = fileName;
    	}
    	propFile = new File(agentConfigFlie);
    	loadFileContents(propFile);
    	AgentConfigBean agtBean = new AgentConfigBean();
    	GlobalPropertiesBean globalBean = null;
    	TrustStoreBean trustStoreBean = null;
    	
    	Properties globalProps = new Properties();
    	Properties truststoreProps = new Properties();
    	if (propFile.exists()) {
    		agtProps = this.loadProperties(propFile);
    	} else {
    		IntroscopeLogger.getLogger().error("Error: Properties file not found : " + propFile.getName());
    	}
    	
        if (agtProps != null && !agtProps.isEmpty()) {
    		Enumeration eNum = agtProps.propertyNames();
    		while(eNum.hasMoreElements()) {
    			String key = (String)eNum.nextElement();
    			// "agent" is tested first, so a key containing both "agent" and "truststore" goes
    			// to the global group. Keys containing neither are dropped.
    			if (key.indexOf("agent") != -1) {
    				globalProps.setProperty(key, agtProps.getProperty(key).trim());
    			} else if (key.indexOf("truststore") != -1) {
                    truststoreProps.setProperty(key, agtProps.getProperty(key).trim());
                }
    		}
    	} else {
    		IntroscopeLogger.getLogger().warn("No properties defined in " + agentConfigFlie + " file");
    	}
        // A bean is built only when at least one key matched. Otherwise the setter below stores
        // null.
        if (!globalProps.isEmpty()) {
        	globalBean = new GlobalPropertiesBean();
        	globalBean.setPropertiesToBean(globalProps);
        }
        if (!truststoreProps.isEmpty()) {
            trustStoreBean = new TrustStoreBean();
            trustStoreBean.setPropertiesToBean(truststoreProps);            
        }
        agtBean.setGlobalProps(globalBean);
        agtBean.setTrustStoreProps(trustStoreBean);
        return agtBean;
    }
    
    /**
     * Gets all the properties from the file as a linked list.
     * @return List
     */
    public List getAllPropertiesAsList() {
    	return fileContents;
    }
    
    /**
     * Replaces the file contents with the given linked list.
     * @param agentList
     */
    private void addPropertiesFromLinkedList(LinkedList agentList) {
    	fileContents = agentList;
    }
    
    /**
     * Updates the global properties to the agent config file.
     * @param bean
     * @throws Exception
     */
    public void updateGlobalProps(GlobalPropertiesBean bean) throws Exception {
    	String key = null;
    	LinkedList updatedContents = null;
        // An empty file gets the file header plus the section header. A non-empty file without any
        // global key gets only the section header, after a blank line.
        if (fileContents != null && fileContents.size() <= 0) {
        	writeAgentHeader();
        	writeGlobalHeader();
        } else if (!isGlobalPropsInFile()) {
        	fileContents.add("");
        	writeGlobalHeader();
        }
        
    	if (bean != null) {
    		// Reloaded from disk, so containsKey in updateProperty reflects the last saved file,
    		// not edits made earlier in this call.
    		agtProps = loadProperties(propFile);
    		// Null fields are skipped, so their existing lines stay as they are.
    		if (bean.getWebserverConfigPath() != null ) {
    			key = "agent." + GlobalPropertiesBean.PROP_WEBSERVER_CONFIG_PATH;
    			updatedContents = (LinkedList)updateProperty(key, bean.getWebserverConfigPath(), 
    					"# Defines the path to the Web Server Config file");
    			this.addPropertiesFromLinkedList(updatedContents);
    		}
    		
    		if (bean.getDiscovery() != null ) {
    			key = "agent." + GlobalPropertiesBean.PROP_DISCOVERY;
    			updatedContents = (LinkedList)updateProperty(key, bean.getDiscovery(), 
    					"# Defines whether discovery would occur or not. Valid values true/false");
    			this.addPropertiesFromLinkedList(updatedContents);
    		}
    		
    		if (bean.getDiscoveryConfigPath() != null ) {
    			key = "agent." + GlobalPropertiesBean.PROP_DISCOVERY_CONFIG_PATH;
    			updatedContents = (LinkedList)updateProperty(key, bean.getDiscoveryConfigPath(), 
    					"# Defines the path to the discovery config file");
    			this.addPropertiesFromLinkedList(updatedContents);
    		}
    		
    		if (bean.getAutoMonitor() != null ) {
    			key = "agent." + GlobalPropertiesBean.PROP_AUTOMONITOR;
    			updatedContents = (LinkedList)updateProperty(key, bean.getAutoMonitor(),
    					"# Defines whether monitoring would occur or not. Valid values true/false");
    			this.addPropertiesFromLinkedList(updatedContents);
    		}
    		
    		if (bean.getCustomMetricsPath() != null ) {
    			key = "agent." + GlobalPropertiesBean.PROP_CUSTOMMETRICS_PATH;
    			updatedContents = (LinkedList)updateProperty(key, bean.getCustomMetricsPath(),
    					"# Defines the path to the custom metric configuration file to be used while monitoring (supported only for Apache)");
    			this.addPropertiesFromLinkedList(updatedContents);
    		}
    		
    	} else {
    		System.out.println("Unable to update the properties....");
    		IntroscopeLogger.getLogger().error("Unable to update the properties....");
    	}
    	
        // Runs even when the bean is null, rewriting the file with any header added above.
        saveFile();
    }

    /**
     * Updates the truststore properties to the agent config file.
     * @param bean
     * @throws Exception
     */
    public void updateTruststoreProps(TrustStoreBean bean) throws Exception {
        String key = null;
        LinkedList updatedContents = null;
        // Same header rules as updateGlobalProps, using the truststore section.
        if (fileContents != null && fileContents.size() <= 0) {
            writeAgentHeader();
            writeTruststoreHeader();
        } else if (!isTrustStorePropsInFile()) {
            fileContents.add("");
            writeTruststoreHeader();
        }
        
        if (bean != null) {
            agtProps = loadProperties(propFile);
            if (bean.getTruststorePath() != null) {
                key = "truststore." + TrustStoreBean.PROP_TRUSTSTORE_PATH;
                updatedContents = (LinkedList) updateProperty(key, bean.getTruststorePath(),
                        "# Defines the truststore file path containing the web server certificates");
                this.addPropertiesFromLinkedList(updatedContents);
            }

            // The value is written as given; this method does not encrypt it.
            if (bean.getTruststorePassword() != null) {
                key = "truststore." + TrustStoreBean.PROP_TRUSTSTORE_PASS;
                updatedContents = (LinkedList) updateProperty(key, bean.getTruststorePassword(),
                        "# Truststore password (in encrypted form) to unlock the truststore file");
                this.addPropertiesFromLinkedList(updatedContents);
            }
        } else {
            System.out.println("Unable to update the properties....");
            IntroscopeLogger.getLogger().error("Unable to update the properties....");
        }
        
        saveFile();
    }

    
    /**
     * Appends a property and its value to the linked list containing the file contents.
     * To maintain the file integrity, it preserves the comments, and any existing settings.
     * Updates only the required properties.
     * @param key
     * @param value
     * @param comment
     * @return
     */
    private List updateProperty (String key, String value, String comment) {
    	String line = null;
    	// For example, key "agent.x" and value "true" give the line "agent.x=true".
    	String newLine = key + "=" + value; 
    	boolean isUpdated = false;
    	LinkedList updatedFileContents = new LinkedList();
    	int size = fileContents.size();
    	int i = 0;
    	for (i = 0; i < size; i++) {
    		line = (String)fileContents.get(i);
    		// Only a line whose text before '=' equals the key (ignoring case and a leading '#')
    		// matches. A plain substring match alone would also hit longer keys.
    		if (line.indexOf(key) != -1 && this.isRightProppertyToUpdate(line, key)) {
    			// When the key is live in the saved file, commented copies are kept and only the
    			// uncommented line is replaced. When it is absent, a commented line is replaced,
    			// which uncomments it.
    			if (agtProps.containsKey(key)) {
    				if (!this.isCommented(line)) {
    					updatedFileContents.add(newLine);
    					isUpdated = true;
    				} else {
    					updatedFileContents.add(line);
    				}
    			} else {
    				updatedFileContents.add(newLine);
    				isUpdated = true;
    			}
    		} else {
        		updatedFileContents.add(line);
    		}
    	}
    	
    	// No live line was replaced, so a blank line, the comment and the property are appended at
    	// the end.
    	if (!isUpdated) {
    		updatedFileContents.add("");
    		updatedFileContents.add(comment);
    		updatedFileContents.add(newLine);
    	}
    	return updatedFileContents;
    }

    /**
     * Check whether updated contents would come within the updated property in file
     * It's required as many properties/keys are just not the subset of each other
     * for instance; autoMonitor and monitor properties.
     * @param line
     * @param key
     * @return
     */
    private boolean isRightProppertyToUpdate(String line, String key) {
    	int equalIndex = line.indexOf('=');
    	if (equalIndex == -1) {
    		return false;
    	}
    	String property = null;
    	if (this.isCommented(line)) {
    		// Drops only one leading character, so "#agent.x=1" yields "agent.x". "##agent.x"
    		// keeps a '#' and does not match.
    		property = line.substring(1, equalIndex).trim();
    	} else {
    		property = line.substring(0, equalIndex).trim();
    	}
    	if (property.equalsIgnoreCase(key)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Determines whether a line is commented line.
     * @param line
     * @return
     */
    private boolean isCommented(String line) {
    	// Only a '#' in the first column counts. Leading spaces or '!' comments are treated as
    	// property lines.
    	return line.startsWith("#");
    }

    /**
     * Writes the comments to the fileContents list.
     */
    private void writeAgentHeader() {
        for (int i = 0; i < AgentConfigBean.agentComments.length; i++) {
        	fileContents.add(AgentConfigBean.agentComments[i]);
        }
        fileContents.add("");
    }

    /**
     * Adds the comments section for Global properties to the file content linked list.
     */
    private void writeGlobalHeader() {
        for (int i = 0; i < GlobalPropertiesBean.globComments.length; i++) {
        	fileContents.add(GlobalPropertiesBean.globComments[i]);
        }
    }

    /**
     * Adds the comments section for TrustStore properties to the file content linked list.
     */
    private void writeTruststoreHeader() {
        for (int i = 0; i < TrustStoreBean.trustStoreComments.length; i++) {
        	fileContents.add(TrustStoreBean.trustStoreComments[i]);
        }
    }
    
    /**
     * Checks whether global properties are already defined in the file content linked list.
     * @return
     */
    private boolean isGlobalPropsInFile() {
    	String key = "agent." + GlobalPropertiesBean.PROP_WEBSERVER_CONFIG_PATH;
    	if (isKeyContainsInFile(key)) {
    		return true;
    	}
    	key = "agent." + GlobalPropertiesBean.PROP_DISCOVERY;
    	if (isKeyContainsInFile(key)) {
    		return true;
    	}
    	key = "agent." + GlobalPropertiesBean.PROP_DISCOVERY_CONFIG_PATH;
    	if (isKeyContainsInFile(key)) {
    		return true;
    	}
    	key = "agent." + GlobalPropertiesBean.PROP_AUTOMONITOR;
    	if (isKeyContainsInFile(key)) {
    		return true;
    	}
    	key = "agent." + GlobalPropertiesBean.PROP_CUSTOMMETRICS_PATH;
    	if (isKeyContainsInFile(key)) {
    		return true;
    	}
    	return false;
    }

    /**
     * Checks whether truststore properties are already defined in the file content linked list.
     * @return
     */
    private boolean isTrustStorePropsInFile() {
        String key = "truststore." + TrustStoreBean.PROP_TRUSTSTORE_PATH;
        if (isKeyContainsInFile(key)) {
            return true;
        }
        key = "truststore." + TrustStoreBean.PROP_TRUSTSTORE_PASS;
        if (isKeyContainsInFile(key)) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks whether a property/key exists in the file content linked list.
     * @param key
     * @return
     */
    private boolean isKeyContainsInFile(String key) {
        int size = fileContents.size();
        String line = null;
        for (int i = 0; i < size; i++) {
        	line = (String)fileContents.get(i);
        	// Plain substring test: commented lines and longer keys that contain this key also
        	// count as present, which suppresses the section header.
        	if (line.indexOf(key) != -1) {
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * Saves the content of the linked list to file.
     * @throws Exception
     */
    private void saveFile() throws Exception {
        PrintWriter out = null;
        try {
            // Overwrites the whole file from the line list. There is no temporary file, so a
            // failure midway can leave the file partly written.
            out = new PrintWriter(new BufferedWriter(new FileWriter(propFile)));
            int size = fileContents.size();            
            for (int i = 0; i < size; i++) {
            	out.println(fileContents.get(i));
            }
        } catch (Exception e) {
    		IntroscopeLogger.getLogger().error("Error: saving to file: " + propFile.getName());
            // The original cause is only logged by name; the thrown exception carries just the
            // path.
            throw new Exception("Error saving to file: " + propFile);
        } finally {
        	if (out != null) {
        		out.close();
        	}
        }
    }
}
