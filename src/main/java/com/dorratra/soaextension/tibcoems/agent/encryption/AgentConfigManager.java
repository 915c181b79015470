package com.dorratra.soaextension.tibcoems.agent.encryption;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AgentConfigManager {

	private LinkedList fileContents = null;
    private File propFile = null;
    SSLPropertiesBean keyStoreBean = null;

    public void loadPropertyFile() {
		// The directory comes from the "Properties" system property and is joined to the file name
		// without a separator, so it must end with one.
		String propDir = System.getProperty("Properties");
		if(propDir == null || propDir.equalsIgnoreCase("")) {
			System.out.println("Invalid property file location. Unable to read TibcoEMSMonitor.properties");
			// A missing location or missing file ends the process with status 0.
			System.exit(0);
		}
		String propPath = propDir.concat("TibcoEMSMonitor.properties");
		propFile = new File(propPath);

        if(!propFile.exists()) {
            System.out.println("Property file " + propFile + " does not exists.");
 			System.exit(0);
        } else {
        	loadFileContents(propFile);
        }
    }

    /**
     * Reads the content of the specified file into a linked list.
     * @param file file to read
     */
    private void loadFileContents(File file) {
        BufferedReader br = null;
        fileContents = new LinkedList();

        try {
            br = new BufferedReader(new FileReader(file));
            String tempData = br.readLine();

            while(tempData != null) {
                fileContents.add(tempData);
                // Any line that contains "ems.server.lis" and does not start with '#' is passed as
                // the EMS server list, so a later match overwrites an earlier one.
                if((tempData.indexOf("ems.server.lis") != -1) && !tempData.startsWith("#")) {
                	EMSUserCredentialBean.setEmsServerList(tempData);
                }
                tempData = br.readLine();
            }
        } catch (Exception e) {
            System.out.println("Error reading file: " + propFile);
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates SSL properties to config file.
     * 
     * @param bean JavaBean that contains SSL properties.
     * @throws Exception
     */
    public void updateKeystoreProps(SSLPropertiesBean bean) throws Exception { 
    	LinkedList tempPropFile = null; 
    	Object[] securePropResult = null;

    	if(bean != null) {
	    	String clientID = bean.getClientIDPath();
	        // updateProperty edits fileContents in place and returns that same list, so
	        // reassigning it here changes nothing.
	        tempPropFile = (LinkedList) updateProperty("client.identity", clientID);
	        addPropertiesFromLinkedList(tempPropFile);
	    	
	        addPropertiesFromLinkedList(tempPropFile);
	    	
	        tempPropFile = (LinkedList) updateProperty("ssl.password", bean.getSSLpass());
	        
    	} else {
    		System.out.println("Unable to update SSL properties....");
    	} 
    	
    	// The file is rewritten even when bean is null.
    	saveFile();
    }
    
    /**
     * Updates EMS Credentials to config file.
     * 
     * @param hashMap HashMap that contains EMS Credentials.
     * @throws Exception
     */
	public void updateEMSCredentials(HashMap hashMap) throws Exception { 
		String emsInstName = null;
		// Each server instance name gets "<name>.username" and "<name>.password" lines; user name
		// and password are trimmed.
		String append = ".username";
		LinkedList tempPropFile = null; 
		String key = null;
		int count = 1;
		EMSUserCredentials tempBean = null;

		Iterator itr = hashMap.keySet().iterator();
		while(itr.hasNext()) {
			emsInstName = itr.next().toString();
			tempBean = (EMSUserCredentials)hashMap.get(emsInstName);

			tempPropFile = (LinkedList) updateProperty(emsInstName.concat(append).trim(), tempBean.getUserName().trim());
			tempPropFile = (LinkedList) updateProperty(emsInstName.concat(".password").trim(), tempBean.getPassword().trim());
		}
		// Nothing is written when no credentials were entered.
		if(hashMap.size() != 0) {
			saveFile();
			System.out.println("EMS user credentials are saved properly in TibcoEMSMonitor.properties file.");
		}
    }

    /**
     * Updates a property in the fileContents
     *
     * @param propName Property to be updated
     * @param propValue New value of the property
     */
	private List updateProperty(String propName, String propValue) {
		String newProperty = null;
		// An empty client.identity leaves the file unchanged instead of writing a blank value.
		if(propName.equalsIgnoreCase("client.identity") && (propValue == null || propValue.equals(""))) {
			return fileContents;
		}
		newProperty = propName + "=" + propValue;

		// Replace the existing property line, or its commented-out form
		boolean replaced = false;
		int commentIndex = -1;
		List newPropList = new LinkedList();
		for (int i = 0, n = fileContents.size(); i < n; i++) {
			String currentLine = (String) fileContents.get(i);
			currentLine = currentLine.trim();
			// Matching is by prefix, so a property named "a.b" also matches a line "a.bc=". The
			// first matching live line wins over any commented form.
			if (currentLine.startsWith("# ".concat(propName)) || 
					currentLine.startsWith("#".concat(propName))) {
				String nextElement = (i + 1 < n) ? (String)fileContents.get(i+1) : null;
				
				// When the commented key is followed by a live line for the same key, the live
				// line is replaced and the comment kept; otherwise the first comment line becomes
				// the property unless a live line for the key appears later.
				if(nextElement != null && nextElement.startsWith(propName)) {
					fileContents.set(i+1, newProperty);
					replaced = true;
					break;
				} else if(commentIndex == -1) {
					commentIndex = i;
				}
			} else if(currentLine.startsWith(propName)) {
				fileContents .set(i, newProperty);
				replaced = true;
				break;
			}
		}
		
		if(!replaced && commentIndex != -1) {
			fileContents.set(commentIndex, newProperty);
			replaced = true;
		}

		// A key found nowhere is appended at the end of the file.
		if(!replaced) {
			fileContents.add(newProperty);
		}
		return fileContents;
	}

	/**
	 * Replaces the file contents with the given list.
	 *
	 * @param newPropList New Linked List
	 */
	private void addPropertiesFromLinkedList(LinkedList newPropList) {
		fileContents = newPropList;
	}

	/**
	 * Saves the changes made to the property file.
	 */
	private void saveFile() throws Exception {
		PrintWriter pw = null;

		try {
            // The whole file is overwritten from fileContents. Any failure is rethrown with only
            // the file name, and the original cause is dropped.
            pw = new PrintWriter(new BufferedWriter(new FileWriter(propFile)));
            for (int i = 0, n = fileContents.size(); i < n; i++) {
                pw.println(fileContents.get(i));
            }
        } catch (Exception ex) {
            throw new Exception("Error saving to file: " + propFile);
        }  finally {
            if (pw != null) {
                pw.close();
            }
        }
	}
}
