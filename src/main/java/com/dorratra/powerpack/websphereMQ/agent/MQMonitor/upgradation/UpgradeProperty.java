/*
 * Runs the upgrade of one properties file in steps: checkPropFileVersion reads the file's version
 * line, DraftVersionProvider builds a draft for the older versions, FileBackup copies the file,
 * and FileRename moves the draft into place. The file location comes from the "Properties" system
 * property. The == tests in execute hold because checkPropFileVersion returns either the Constants
 * fields themselves or null.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation;

import com.dorratra.org.apache.log4j.Logger;

import java.io.File;

/**
 * Main class for upgradation. First it check the version of property file. If the file is older than the latest then
 * it will convert it to the latest or else skip.
 */
public class UpgradeProperty {
    private String        fileName;
    private static Logger logger = Logger.getLogger(UpgradeProperty.class);

    public UpgradeProperty(String FName) {
        fileName = FName.trim();
    }

    public static void main(String[] args) {
        UpgradeProperty.execute(Constants.MQMONITOR_PROPERTIES_FILE);
    }

    /**
     * If an epaMQMonitor file is present, it becomes the file to upgrade and any existing
     * mqmonitor.properties is deleted first. If that delete fails, nothing is upgraded and false
     * is returned.
     */
    public static boolean upgradetMQProperties() {
        String propFileName = null;
        boolean result = false;

        if(UpgradeProperty.checkepaMQMonitorFile()) {
        	propFileName = Constants.EPAMQMONITOR_PROPERTIES_FILE; 
        	if(!UpgradeProperty.deleteMQMonitorProperty()){
        		logger.error("Not able to delete latest version "+Constants.MQMONITOR_PROPERTIES_FILE+",upgradation can not upgrade MQ properties file.");
        		return false;
        	}else{
        		logger.debug("Deleted "+Constants.MQMONITOR_PROPERTIES_FILE+" file.");
        	}        	
        } else{
        	propFileName = Constants.MQMONITOR_PROPERTIES_FILE;        	
        }

        result = execute(propFileName);

        return result;
    }



	/**
	 * The "Properties" system property must name an existing directory, because list() returns
	 * null for anything else. The name match ignores case.
	 */
	private static boolean checkepaMQMonitorFile() {
        boolean result = false;
		String propLoc = System.getProperty("Properties");				
		File propertyDir = new File(propLoc);							
		String[] allPropertiesFile = propertyDir.list();				
		for (int i = 0; i < allPropertiesFile.length; i++) {			
			if (allPropertiesFile[i].equalsIgnoreCase(Constants.EPAMQMONITOR_PROPERTIES_FILE)){
                result = true;
				break;
			}
		}
        return result;
	}

    private static boolean deleteMQMonitorProperty() {
        boolean result = false;
		String propLoc = System.getProperty("Properties");				
		// The path is built by plain concatenation, so the property value must already end with a
		// separator.
		File mqMonitorProperties = new File(propLoc+Constants.MQMONITOR_PROPERTIES_FILE);
        // A file that is already absent counts as a successful delete.
        if(mqMonitorProperties.exists())
            result = mqMonitorProperties.delete();
        else
            result = true;
        return result;
    }

	/**
	 * The MB file has no alternate source, so it goes straight to execute.
	 */
	public static boolean upgradeMBProperties() {
        boolean result  = false;
        result = execute(Constants.MBMONITOR_PROPERTIES_FILE);
		return result;
	}


    public static boolean execute(String fileName){
    	
    	 String fileVersion = FileReader.checkPropFileVersion(fileName);
    	
    	 // Versions 5 and 4 take the same chain as 8.1 and 9.0. Each step runs only if the one
    	 // before it returned true. So a failed draft leaves no backup, and a failed backup leaves
    	 // the draft unrenamed.
    	 if(fileVersion == Constants.VERSION_5 || fileVersion == Constants.VERSION_4 ){

             if(DraftVersionProvider.getDraftVersion(fileName, fileVersion)){

                 if(FileBackup.copyFiles(fileName)){

                     if(FileRename.renameDraft(fileName)){
                         return true;
                     }
                     else{
                         return false;
                     }
                 }
                 else {
                     return false;
                 }

             }else{

                return false;
                
             }

         }else if(fileVersion == Constants.VERSION_81){

             if(DraftVersionProvider.getDraftVersion(fileName, fileVersion)){
        	 
        	 if(FileBackup.copyFiles(fileName)){
        	 
               if(FileRename.renameDraft(fileName)){
                  return true;
               }
               else{
                  return false;
               }
              }
              else {
                return false;
              }
        	 
             }else{

                return false;
                
             }
    	 
    	 } else if(fileVersion == Constants.VERSION_90){

             if(DraftVersionProvider.getDraftVersion(fileName, fileVersion)){

                 if(FileBackup.copyFiles(fileName)){

                     if(FileRename.renameDraft(fileName)){
                         return true;
                     }
                     else{
                         return false;
                     }
                 }
                 else {
                     return false;
                 }

             }else{

                 return false;

             }

         } else if(fileVersion == Constants.VERSION_91){
            
             // The file is already at the latest version, so nothing is written and the result
             // counts as success.
             return true;
         }
         
         else if(fileVersion == Constants.DRAFT){
        	
			// A draft was found instead of the file itself, so only the final rename is repeated,
			// with no new draft or backup.
			if(FileRename.renameDraft(fileName)){
				return true;
			}
			else{
				return false;
			}
    	 }
       // A null version ends here: a wrong name, a missing file, an unknown version, or 4.0.
       return false;
   }
   
}
