package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation;

import com.dorratra.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class opens the Property file to be upgraded and decides for which version the property file has been valid one so that rest of the algorithm will follow accordingly
 */
public class FileReader {
    private static Logger logger = Logger.getLogger(FileReader.class);
    private static String propLoc;
    private static String strVersion;
	
	/** This method checks whether the passed file is valid for version 5.x, 8.x, 9.x or version 4.x
	 * @param fName - name of the file to be checked
	 * @return version - by which version the file is valid
	 */
	public static String checkVersion(String fName){	

		// Both flags only record whether a marker was found; isV5 is reused for the 8.1, 9.0 and
		// 9.1 checks as well.
		boolean isV5 = false;
		boolean isV4 = false;
        if(!Constants.propertiesTemplates.containsKey(fName)){
            logger.error("Wrong file name"+fName);
            return null;
        }
        // The Properties system property is used as a plain string prefix, so it must already end
        // with a path separator.
        propLoc = System.getProperty("Properties");
		try {
			// Order matters: the first version string found anywhere in the file wins, so a file
			// that mentions several versions is classed by the earliest check here.
			isV5 = FileReader.checkVersion(fName,Constants.VERSION_5);
			if(isV5) {
				logger.info("Found "+fName+" for version 5.x. This will be upgraded to "+Constants.VERSION_81);
				return Constants.VERSION_5;
			} else { // check for 8.X version
				isV5 = FileReader.checkVersion(fName,Constants.VERSION_81);
				if(isV5){
					logger.info("Found "+fName+" for "+Constants.VERSION_81);
					return Constants.VERSION_81;
				}
			}
			isV5 = FileReader.checkVersion(fName,Constants.VERSION_90);
			if(isV5){
				logger.info("Found "+fName+" for "+Constants.VERSION_90);
				return Constants.VERSION_90;
			}
			isV5 = FileReader.checkVersion(fName,Constants.VERSION_91);
			if(isV5){
				logger.info("Found "+fName+" for "+Constants.VERSION_91);
				return Constants.VERSION_91;
			}
			// This check also sets strVersion to the matching line, which the 4.0 test below
			// reads; it must stay right after the call.
			isV4 = FileReader.checkVersion(fName,Constants.VERSION_4);

			if(isV4){
			   // A 4.0 file also contains the 4.x marker, so it is singled out here and refused
			   // rather than upgraded.
			   if(strVersion.indexOf(Constants.VERSION_40)!=-1){
			      logger.info("Found "+fName+" for version 4.0, which is old version properties file and upgradation from version: 4.0 to " +Constants.VERSION_81 +" is not supported.");
			      return null;
			   }else{
			      logger.info("Found "+fName+" for version 4.x. This will be upgraded to "+Constants.VERSION_81);
			      return Constants.VERSION_4;
			   }
			} else {
				logger.info("Failed to find "+fName+" file for version 4.x, 5.x or "+Constants.VERSION_81+". " +
				"Either property file is of prior version or is corrupted . Exiting the application since property file is required to run the application.");
			}

		} catch (IOException e) {
		    // Only a missing or unreadable property file reaches here; a draft left by an earlier
		    // run is then treated as an upgrade still to be finished.
		    if(FileReader.checkDraftFile(fName)){
		     	logger.info("Found "+fName+" draft file");
		     	return Constants.DRAFT;
		    	
		    }
			logger.error(fName+" file not found. Exiting the application since property file is required to run the application.");
		}
		return null;
	}
	

    /** This method checks the version line of the property file, 4.x, 5.x, 8.x or version 9.x
     *
     * @param fName - name of the file to be checked
     * @return version - by which version the file is valid
     */
    public static String checkPropFileVersion(String fName){

        // Only names listed in Constants.propertiesTemplates are accepted; any other name returns
        // null without touching disk.
        if(!Constants.propertiesTemplates.containsKey(fName)){
            logger.error("Wrong file name"+fName);
            return null;
        }
        propLoc = System.getProperty("Properties");
        try {
            String mqPropFileVersion = FileReader.getPropFileVersion(fName);
            // A null value means no line holds Constants.VERSION, and that falls through to the
            // failure log below.
            if(null!=mqPropFileVersion){
                // Checks run on the same single version line, so the earlier match wins if the
                // line holds more than one version string.
                if(mqPropFileVersion.indexOf(Constants.VERSION_5)!=-1) {
                    logger.info("Found "+fName+" for "+Constants.VERSION_5);
                    return Constants.VERSION_5;

                }else if(mqPropFileVersion.indexOf(Constants.VERSION_81)!=-1) {
                    logger.info("Found "+fName+" for "+Constants.VERSION_81);
                    return Constants.VERSION_81;

                }else if(mqPropFileVersion.indexOf(Constants.VERSION_90)!=-1) {
                    logger.info("Found "+fName+" for "+Constants.VERSION_90);
                    return Constants.VERSION_90;

                }else if(mqPropFileVersion.indexOf(Constants.VERSION_91)!=-1) {
                    logger.info("Found "+fName+" for "+Constants.VERSION_91);
                    return Constants.VERSION_91;
                }else if(mqPropFileVersion.indexOf(Constants.VERSION_4)!=-1){
                    // VERSION_40 is tested inside the VERSION_4 branch, so it only matters for
                    // lines that already hold the 4.x marker.
                    if(mqPropFileVersion.indexOf(Constants.VERSION_40)!=-1){
                        logger.info("Found "+fName+" for version 4.0, which is old version properties file and upgradation from version: 4.0 to " +Constants.VERSION_81 +" is not supported.");
                        return null;
                    }else{
                        logger.info("Found "+fName+" for "+Constants.VERSION_40);
                        return Constants.VERSION_4;
                    }
                }
            }
            logger.info("Failed to find "+fName+" file for version 4.x, 5.x,8.x or "+Constants.VERSION_90+". " +
                    "Either property file is of prior version or is corrupted . Exiting the application since property file is required to run the application.");

        } catch (IOException e) {
            if(FileReader.checkDraftFile(fName)){
                logger.info("Found "+fName+" draft file");
                return Constants.DRAFT;

            }
            logger.error(fName+" file not found. Exiting the application since property file is required to run the application.");
        }
        return null;
    }

    /**
     * This method keeps on reading property file lines until end of the file is reached or the required line is found
     * @param fName -  name of the file to be checked
     * @param version - version for which the file is to be checked
     * @return boolean - whether version is correct or not
     * @throws java.io.IOException - if property file is not found
     */
	private static boolean checkVersion(String fName,String version) throws IOException {
		BufferedReader properties = null;
		String line;
		boolean initOK = false;
		try {
			properties =
				new BufferedReader(
					new InputStreamReader(new FileInputStream(propLoc + fName)));
			// Scans line by line and stops at the first line containing the version text, comment
			// lines included.
			while ((line = properties.readLine()) != null) {
				if (line.indexOf(version) != -1) {
					// Left unchanged when no line matches, so it may hold a line from an earlier
					// call.
					strVersion = line;
					initOK = true;
					break;
				}
			}
		} finally {
			try {
				if (properties != null)
					properties.close();
			} catch (IOException ignored) {
			}
		}
		return initOK;
	}

    private static String getPropFileVersion(String fName) throws IOException {
       String mqPropVersion = null;
       BufferedReader properties = null;
       String line;
       boolean initOK = false;
       try {
           properties =
                   new BufferedReader(
                           new InputStreamReader(new FileInputStream(propLoc + fName)));
           while ((line = properties.readLine()) != null) {
               if (line.indexOf(Constants.VERSION) != -1) {
                   mqPropVersion = line;
                   break;
               }
           }
       } finally {
           try {
               if (properties != null)
                   properties.close();
           } catch (IOException ignored) {
           }
       }
       return mqPropVersion;
   }

   private static boolean checkDraftFile(String name){
   	// String.valueOf turns a missing mapping into the text "null", so this looks for a file of
   	// that name rather than failing.
   	String draftFileName = String.valueOf(Constants.propertiesDraft.get(name));
   	File draft = new File(propLoc+draftFileName);
   	if(draft.exists())
   		return true;
   	else
   		return false;
   	
   }
}
