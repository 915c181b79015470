/*
 * Rewrites the keystore path and password entries in a fixed properties file. The constructor
 * loads every line into fileContents. updateKeystoreProps then replaces or appends the two
 * keystore lines, installing a rebuilt list after each one, and finally writes the whole list back
 * over the file. Lines are kept as raw text, so lines that do not match a key pass through
 * unchanged.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.encryption;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

public class AgentBrokerConfigManager {
    private LinkedList fileContents = null;
    private File propFile = null;  // PROPERTY FILE
    /**
     * This relative path resolves against the process working directory.
     */
    private String agentConfigFlie = "./properties/MBMonitor.properties";
    
    
    KeystoreBean keyStoreBean = null;
	
    public AgentBrokerConfigManager() {
    	propFile = new File(agentConfigFlie);
    	// A missing file ends the whole process with status -1 after the user presses Enter, so no
    	// object is returned.
    	if(!propFile.exists()){
    		System.out.println("Property file: "+agentConfigFlie +" does not exist.");
        	System.out.println("Press enter to exit the wizard...");
        	try {
	        	System.in.read();
        	} catch(IOException e) {
        		e.printStackTrace();
        	}
        	System.exit(-1);
	      } 
    	loadFileContents(propFile);  
    }

    
    private void loadFileContents(File file) {
        BufferedReader reader = null;
        fileContents = new LinkedList();
        try {
	    	    reader = new BufferedReader(new FileReader(file));
	            String nextLine = reader.readLine();
	            while (nextLine != null) {
	                fileContents.add(nextLine);
	        	nextLine = reader.readLine();
	            }
        } catch (Exception e) {
    	     // Only a message is printed. Lines read before the failure stay in fileContents and
    	     // are what saveFile writes back later.
    	     System.out.println("Error reading file: "+ propFile);
        } finally {
        	if (reader != null) {
		        try {
		            reader.close();
		        } catch (IOException e) {
		    	    e.printStackTrace();
		        }
        	}
        } 
    }

    public void updateKeystoreProps(KeystoreBean bean) throws Exception
    {
    	String key = null;
    	LinkedList updatedContents = null;
    	if(bean != null)
    	{
	    	// Store the path of the keystore.
	    	key = KeystoreBean.KEYSTORE_PROP_ID+KeystoreBean.DELIMETER+KeystoreBean.PROP_KEYSTORE_PATH;
	       	// The key built above is "keystore.path"; the password step below builds
	       	// "keystore.password" the same way.
	       	updatedContents = (LinkedList)updateProperty(key,bean.getPath());
	       	addPropertiesFromLinkedList(updatedContents);
	       
	    	// Store the password of the Keystore.
	    	key = KeystoreBean.KEYSTORE_PROP_ID+KeystoreBean.DELIMETER+KeystoreBean.PROP_KEYSTORE_PASSWORD; 
	    	updatedContents = (LinkedList)updateProperty(key,bean.getPass());
	    	addPropertiesFromLinkedList(updatedContents);
    	}
    	else {
    		System.out.println("Unable to update the properties....");
    	}
    	
    	// This runs even when bean is null, so the file is rewritten with its loaded lines
    	// unchanged.
    	saveFile();
    }
    
    private List updateProperty(String key, String value) {
        String newLine = key+"="+value;
        boolean isUpdated = false;
        LinkedList updatedFileContents = new LinkedList();
        int size = fileContents.size();
        int i = 0;
        for (i = 0; i < size; i++) {
    	    String line = (String)fileContents.get(i);
    	    // The test is a substring match, so every line that contains the key text anywhere is
    	    // replaced by key=value. Only when no line matches is the entry appended at the end.
    	    if (line.indexOf(key) != -1) {
    		  updatedFileContents.add(newLine);
    		  isUpdated = true;
    	    } else
    		  updatedFileContents.add(line);
        }
        if (!isUpdated)
    	    updatedFileContents.add(newLine);
        return updatedFileContents;
        }
    private void addPropertiesFromLinkedList(LinkedList agentList)
    {   	
    	fileContents = agentList;
    	
    }


    
    private void saveFile() throws Exception {
        PrintWriter out = null;
        try {
        	   out = new PrintWriter(new BufferedWriter(new FileWriter(propFile)));
	          for (int i = 0, size = fileContents.size(); i < size; i++) {
	              out.println(fileContents.get(i));
	          }
        } catch (Exception e) {
		throw new Exception("Error saving to file: " + propFile);
        } finally {
            if (out != null) {
		out.close();
        	  }
        }
    }
}
