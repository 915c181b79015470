package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation;

import com.dorratra.org.apache.log4j.Logger;

import java.io.File;

/**
 * This class rename the draft file having an extension of draft to the one which is suitable for
 * Introscope
 * 
 *
 */
public class FileRename {
	private static Logger logger = Logger.getLogger(FileRename.class);
	private static String propLoc;

	/**
	 * This method renames the file which is currently in draft form
	 * @param fName - name of the file to be renamed
	 * @return success  - whether the renaming was successful or not
	 */
	public static boolean renameDraft(String fName) {

		boolean success;
		File tempFile, renamedFile;
		tempFile = null;
		renamedFile = null;
		String newName = null;
		boolean result = true;
		propLoc = System.getProperty("Properties");
		
		// The value is never null here: String.valueOf gives the text "null" for an unmapped name,
		// so the else branch below is not reached.
		String draftFileName = String.valueOf(Constants.propertiesDraft.get(fName.trim()));
		// Throws NullPointerException if fName has no file ID; note fName is not trimmed here but
		// is trimmed above.
		Integer propfileID = Integer.valueOf(Constants.propertiesFileID.get(fName).toString().trim());
	
	// File ID 3 is always renamed to mqmonitor.properties rather than to its own name.
	if(propfileID.intValue()==3){
		newName = Constants.MQMONITOR_PROPERTIES_FILE; //mqmonitor.properties
	}else{
		newName = fName;
	}
	
		
		if (draftFileName != null) {
			tempFile = new File(propLoc + draftFileName);
			renamedFile = new File(propLoc + newName);
			// File.renameTo may fail if the target exists on some platforms; a false result is
			// logged and returned.
			success = tempFile.renameTo(renamedFile);
			if (!success) {
				logger.error(
					"Error in renaming "
						+ draftFileName
						+ " to "
						+ newName
						+ ". Renaming is the last step for upgrading the property file. If the same problem persist again after "+
						"restarting the application then try renaming "
						+ draftFileName
						+ " to "
						+ newName
						+ " manually and start the application");
				result = false;
			} else {
				logger.info(draftFileName + " is renamed to " + newName);
			}
		} else {
			logger.error("No draft file for " + fName);
		}
		return result;

	}

	/**
	 * This method deletes the source i.e old file
	 * @param sourceFileName - old file
	 * @return success - after deleting
	 */
	private static boolean deleteSource(String sourceFileName) {
		boolean result = false;
		// The name is used as given, without the propLoc prefix that the debug message shows.
		File temp = new File(sourceFileName);
		result = temp.delete();
		if (result) {
			logger.debug("Deleted old version " + propLoc + sourceFileName);
		} else {
			logger.error("Error in deleting Old version " + sourceFileName);
		}
		return result;
	}
}
