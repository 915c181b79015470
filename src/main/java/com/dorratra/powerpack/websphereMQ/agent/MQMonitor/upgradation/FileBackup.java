/*
 * Moves a properties file into a backup directory under the properties location by copying it line
 * by line to a time-stamped name and then deleting the source. copyFiles sets the shared static
 * paths that movePropertiesFile and deleteSource read, so it must run first, and two calls must
 * not overlap.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation;

import com.dorratra.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileBackup {

	private static String sourceFileName;

	private static String targetFileName;

	private static String targetDirectory;

	private static String propLoc;
	
	private static Logger logger = Logger.getLogger(FileBackup.class);

	/**
	 * The source is deleted only after the copy succeeds, so a failed copy leaves the original in
	 * place.
	 */
	public static boolean copyFiles(String fileName) {
		boolean result = false;
		sourceFileName = fileName;
		targetFileName = sourceFileName;
		propLoc = System.getProperty("Properties");
		targetDirectory = propLoc + Constants.PROP_FILE_BACKUP_LOCATION;
		result = movePropertiesFile();
		if (result)
			result = deleteSource();
		return result;
	}

	private static boolean movePropertiesFile() {
		boolean moveResult = true;
		FileInputStream fis = null;
		BufferedReader source = null;
		FileOutputStream targetOS = null;
		PrintWriter target = null;

		// Creating backup dir. if not present....
		File backupDir = new File(targetDirectory);
		// mkdir creates only the last directory level and its result is not checked; a missing
		// parent shows up later as a FileNotFoundException.
		if (!backupDir.exists()) {
			backupDir.mkdir();
		}
		String line;
		try {
			fis = new FileInputStream(propLoc + sourceFileName);
			// ISO-8859-1 on both sides maps every byte to one char and back, so content passes
			// through unchanged except line endings, which println rewrites to the platform
			// separator.
			source = new BufferedReader(new InputStreamReader(fis, "ISO-8859-1"));

			// The pattern has no colons, so the suffix is valid in file names.
			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss-S");
			String fNameSuffix = format.format(new Date());

			targetOS = new FileOutputStream(targetDirectory + targetFileName + "." + fNameSuffix);

			target = new PrintWriter(new OutputStreamWriter(targetOS, "ISO-8859-1"));
			while ((line = source.readLine()) != null) {
				target.println(line);
			}
			target.flush();
			// PrintWriter swallows write errors, so checkError is the only way to detect a failed
			// copy.
			if (target.checkError())
				throw new IOException("Write to backup file failed");
			logger.info(propLoc + sourceFileName + " is successfully moved to " + targetDirectory + targetFileName + "."
					+ fNameSuffix);
		} catch (FileNotFoundException e) {
			logger.error("Could not open " + sourceFileName);
			moveResult = false;
		} catch (IOException ioe) {
			logger.error("Could not perform read/write operation with " + sourceFileName);
			moveResult = false;
		} finally {
			try {
				if (source != null)
					source.close();
				if (fis != null)
					fis.close();
			} catch (IOException e1) {
			}
			try {
				if (targetOS != null)
					targetOS.close();
			} catch (IOException e) {
				logger.debug("Error in closing file handles.");
			}
		}
		return moveResult;
	}

	private static boolean deleteSource() {
		boolean result = false;
		File temp = new File(propLoc + sourceFileName);
		// File.delete returns false instead of throwing, and that value becomes the result.
		if (result = temp.delete())
			logger.debug("Deleted old version " + propLoc + sourceFileName);
		else
			logger.error("Error in deleting Old version " + sourceFileName);
		return result;
	}

}
