/*
 * Updates the keystore path and password entries of a properties file named by the caller. The
 * constructor reads every line into fileContents. updateKeystoreProps replaces or appends the
 * keystore lines in memory and then overwrites the file with the full list. It matches
 * AgentBrokerConfigManager except that the file path is a parameter and the keys use a literal
 * prefix.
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

public class AgentConfigManager {
    private LinkedList fileContents = null;
    private File propFile = null;  // PROPERTY FILE
    /**
     * The constructor always overwrites this with its argument, so this initial value is never
     * used to open a file.
     */
    private String agentConfigFlie = "./properties/MQMonitor.properties";
    
    
    KeystoreBean keyStoreBean = null;
	
    public AgentConfigManager(String propertiesFilePath) {

    	agentConfigFlie=propertiesFilePath;
    	// A null path only prints a message; propFile and fileContents stay null and no file is
    	// loaded.
    	if(agentConfigFlie!=null){
    	propFile = new File(agentConfigFlie);
    	if(!propFile.exists()){
    		System.out.println("Property file: "+agentConfigFlie +" does not exist.");
        	System.out.println("Press enter to exit the wizard...");
        	try {
	        	System.in.read();
        	} catch(IOException e) {
        		e.printStackTrace();
        	}
        	// Exiting here ends the whole wizard with status -1, not just the handling of this
        	// file.
        	System.exit(-1);
	      } 
    	loadFileContents(propFile);
    }
   else System.out.println("Not a valid filename");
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
    	     // Lines read before a failure are kept, and saveFile writes them back later.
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
	    	key = "keystore."+KeystoreBean.PROP_KEYSTORE_PATH;
	       	// The "keystore." prefix equals KEYSTORE_PROP_ID plus DELIMETER, so the keys match the
	       	// broker variant's: keystore.path and keystore.password.
	       	updatedContents = (LinkedList)updateProperty(key,bean.getPath());
	       	addPropertiesFromLinkedList(updatedContents);
	       
	    	// Store the password of the Keystore.
	    	key = "keystore."+KeystoreBean.PROP_KEYSTORE_PASSWORD; 
	    	updatedContents = (LinkedList)updateProperty(key,bean.getPass());
	    	addPropertiesFromLinkedList(updatedContents);
    	}
    	else {
    		System.out.println("Unable to update the properties....");
    	}
    	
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
    	    // Every line that contains the key as a substring is replaced by key=value. For
    	    // example, with key keystore.path, both "keystore.path=a" and "keystore.path.old=b"
    	    // become "keystore.path=<new>". With no match, the entry is appended at the end.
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
        	   // FileWriter truncates the file, so its full content is rebuilt from fileContents.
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
