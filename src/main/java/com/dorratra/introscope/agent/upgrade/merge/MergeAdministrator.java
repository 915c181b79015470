/*
 * Merges agent configuration files (profile, pbl and pbd) from an update directory into a customer
 * configuration directory, under the rules in a rules file. doMergeMain attaches a file handler
 * and a console handler to the shared static logger, then calls doMerge. doMerge builds the rules
 * engine and maps the lower-cased file names of both directories to their paths. It then deletes
 * the customer files that the rules mark for deletion. For each name present on both sides, it
 * either overwrites with the update version or merges the customer version with the update
 * version, using readConfig to parse and write to serialize. In utility mode the results go to a
 * mergedoutput directory under the working directory; otherwise the customer files are replaced in
 * place.
 */
package com.dorratra.introscope.agent.upgrade.merge;

import com.dorratra.introscope.agent.upgrade.merge.pbd.PBD;
import com.dorratra.introscope.agent.upgrade.merge.pbl.PBL;
import com.dorratra.introscope.agent.upgrade.merge.profile.Profile;
import com.dorratra.introscope.agent.upgrade.merge.rules.RulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MergeAdministrator {

	/**
	 * Static, so the handlers that doMergeMain adds apply to the log calls of every method in this
	 * class.
	 */
	private static Logger sLogger = Logger.getLogger(MergeAdministrator.class.getName());
	
	/**
	 * Main API to do the merge of configuration files in the agent.
	 * 
	 * @param updateDir	: absolute path of the metricsetting directory supplied by the current release in the corpdist.
	 * @param configDir	: absolute path of the metricsetting directory in the IntroscopeAgent.baseDir.
	 * @param mergeRules: full path of the file containing the merge rules.
	 * @throws MergeException 
	 */
	public static void doMergeMain(String updateDir, String configDir, String mergeRules) throws MergeException
	{
		// A single formatter is shared by the file and console handlers, so both outputs show
		// messages in the same format.
		MergeCustomMessageFormatter formatter = new MergeCustomMessageFormatter();
		
		//Create file log for saving
		FileHandler fileHandler = null;
		//Handler for displaying merge logs on console
		ConsoleHandler consoleHandler = null;
		
		// Any failure here is swallowed and the merge still runs: for example, if the FileHandler
		// cannot be created, the console handler is never added and parent handlers stay in use,
		// because setUseParentHandlers is not reached.
		try
		{
			// The relative pattern resolves against the current working directory of the process.
			fileHandler = new FileHandler("mergeutility.log");
			fileHandler.setFormatter(formatter);
			fileHandler.setLevel(Level.ALL);
			
			sLogger.addHandler(fileHandler);
			
			consoleHandler = new ConsoleHandler();
			consoleHandler.setFormatter(formatter);
			consoleHandler.setLevel(Level.ALL);
			
			sLogger.addHandler(consoleHandler);
			
			//Because there should not be default system handlers.
			sLogger.setUseParentHandlers(false);
		}
		catch(Exception ex)
		{
			//Do nothing as we do not want to halt processing just because log properties were not correctly provided.
		}
		
		// Always utility mode, so results are written under mergedoutput and the customer files
		// are left untouched.
		doMerge(updateDir, configDir, mergeRules, true);
	}
	
	/**
	 * Picks the parser by extension, ignoring case, and returns null for any other extension.
	 * Callers only pass profile, pbl or pbd, because getConfigFiles filters out everything else.
	 * The caller owns the reader and closes it.
	 */
	private static IMergeable readConfig(BufferedReader config, String ext) throws IOException {
		IMergeable rightConfig = null;
		
			if("profile".equalsIgnoreCase(ext)) 
			{
				rightConfig = Profile.read(config);
			} 
			else if ("pbl".equalsIgnoreCase(ext)) 
			{
				rightConfig = PBL.read(config);
			} 
			else if ("pbd".equalsIgnoreCase(ext)) 
			{
				rightConfig = PBD.read(config);
			}
		
		return rightConfig;
	}
	
	/**
	 * doMerge
	 * 
	 * @param updateDir
	 * @param configDir
	 * @param mergeRules
	 * @param fromMergeUtility
	 * @throws MergeException
	 */
	public static void doMerge(String updateDir, String configDir, String mergeRules, boolean fromMergeUtility) throws MergeException {
		// The rules file is loaded before either directory is scanned, so a bad rules path fails
		// before any file is touched.
		IRulesEngine engine = new RulesEngine(mergeRules);
		
		// Keys are lower-cased names, so files are paired across directories without regard to
		// case, e.g. "Agent.PBD" and "agent.pbd".
		Map<String, String> updateFiles = getConfigFiles(updateDir);
		Map<String, String> customerFiles = getConfigFiles(configDir);
		
		// Deletions are applied to this copy because removing from customerFiles while iterating
		// its keySet would throw ConcurrentModificationException.
		Map<String, String> customerFilesAfterDelete = new HashMap<String, String>();
		customerFilesAfterDelete.putAll(customerFiles);
		
		String ext;
		File custFile;

		//First, delete all files marked for deletion.
		for(String customerFile: customerFiles.keySet())
		{
			ext = getFileExtension(customerFile);
			// The type passed to the engine comes from the extension, e.g. "x.pbl" leads to
			// isDelete(PBL, "x.pbl"), with the lower-cased name as filename.
			if (("profile".equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PROFILE, customerFile)) ||
				("pbl".equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PBL, customerFile)) ||
				("pbd".equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PBD, customerFile)))
			{
				//Delete the file
				custFile = new File(customerFiles.get(customerFile));
				// Once removed from the map, a deleted file is neither overwritten nor merged
				// below, even if the update directory has a file of the same name.
				custFile.delete();
				customerFilesAfterDelete.remove(customerFile);
				
				//Updating in the log that the file has been deleted.
				sLogger.info(new StringBuilder("Deleted ").append(customerFile).append(" successfully.").toString());
			}
		}
		// From here on, containsKey checks only see the customer files that survived deletion.
		customerFiles = customerFilesAfterDelete;
		//Now process the rest of files selectively.
		for (String updateFile : updateFiles.keySet()) {

			// Only files present on both sides are overwritten or merged
			if (customerFiles.containsKey(updateFile)) {

				ext = getFileExtension(updateFile);
				// For example, a working directory of /opt/agent gives /opt/agent/mergedoutput.
				String destDir = new StringBuilder(String.valueOf(System.getProperty("user.dir")))
									.append(File.separator)
									.append("mergedoutput")
									.toString();
				// mkdir creates only the last directory level; it is needed only in utility mode,
				// since in-place writes go to existing customer paths.
				if(fromMergeUtility)
				{
					File dirObj = new File(destDir);
					dirObj.mkdir();
				}
				
				try {
					// The overwrite rule is checked before the merge rule, so a file matched by
					// both is overwritten. A file matched by neither is left as it is.
					if ((("profile".equalsIgnoreCase(ext)) && engine.isOverwrite(IRulesEngine.MergeableType.PROFILE, updateFile)) ||							(("Pbl".equalsIgnoreCase(ext)) && engine.isOverwrite(IRulesEngine.MergeableType.PBL, updateFile)) ||							(("Pbd".equalsIgnoreCase(ext)) && engine.isOverwrite(IRulesEngine.MergeableType.PBD, updateFile)))
					{
						// OVERWRITE
						BufferedReader overWriteReader = new BufferedReader(new FileReader(updateFiles.get(updateFile)));
						// The update file is parsed and then re-serialized through write, not
						// copied byte for byte, so the output has the layout the config class
						// writes.
						IMergeable ovreWrittenConfig = readConfig(overWriteReader, ext);
												
						// The output file name comes from the customer path, so it keeps the
						// customer's casing.
						if(fromMergeUtility)
							write(ovreWrittenConfig, new StringBuilder(destDir)
														.append(File.separator)
														.append(new File(customerFiles.get(updateFile)).getName())
														.toString());
						else
							write(ovreWrittenConfig, customerFiles.get(updateFile));
						
						sLogger.info(new StringBuilder("Overwritten ").append(updateFile).append(" successfully.").toString());
					} 
					else if ((("profile".equalsIgnoreCase(ext)) && engine.isMerge(IRulesEngine.MergeableType.PROFILE, updateFile)) ||
									(("pbl".equalsIgnoreCase(ext)) && engine.isMerge(IRulesEngine.MergeableType.PBL, updateFile)) ||
									(("pbd".equalsIgnoreCase(ext)) && engine.isMerge(IRulesEngine.MergeableType.PBD, updateFile))) 
					{
						IMergeable mergedConfig = null;
						
						// MERGE
						BufferedReader rightReader = new BufferedReader(new FileReader(updateFiles.get(updateFile)));
						// The update file is parsed first and the customer file second. The
						// customer config then merges in the update config, with the engine
						// deciding which entry wins in a conflict.
						IMergeable updateConfig = readConfig(rightReader, ext);
						rightReader.close();

						BufferedReader leftReader = new BufferedReader(new FileReader(customerFiles.get(updateFile)));
						IMergeable customerConfig = readConfig(leftReader, ext);
						leftReader.close();

						mergedConfig = customerConfig.merge(updateConfig, engine);

						if(fromMergeUtility)
							write(mergedConfig, new StringBuilder(destDir)
													.append(File.separator)
													.append(new File(customerFiles.get(updateFile)).getName())
													.toString());
						else
							write(mergedConfig, customerFiles.get(updateFile));
						
						sLogger.info(new StringBuilder("Merged ").append(updateFile).append(" successfully.").toString());
					}

				} 
				catch (IOException ioEx) 
				{
					// The first IOException ends the whole run as a MergeException; files already
					// written by earlier iterations stay as they are.
					String msg = MessageFormat.format
									(
										"Failed to merge {0} because {1}.",
			   				             updateFile,
			   				             new StringBuilder().append('\n').append(ioEx.getMessage()).toString()
			   				         );
					throw new MergeException(msg);
				} 
			}	
		}
		
		// The maps are emptied before returning; nothing about them is kept between calls.
		customerFiles.clear();
		updateFiles.clear();
		customerFilesAfterDelete.clear();
		
		customerFiles = null;
		updateFiles = null;
		customerFilesAfterDelete = null;
	}
	
	/**
	 * Maps the lower-cased names of the profile, pbl and pbd files in the directory to their paths.
	 */
	private static Map<String, String> getConfigFiles(String absolutePathDir) throws MergeException
	{
		// A missing directory is an error. A path that exists but is not a directory gives an
		// empty map, so nothing from that side is deleted, overwritten or merged.
		Map<String, String> result = new HashMap<String, String>();
		
		File dir = new File(absolutePathDir);
		
		if(!dir.exists())
		{
			throw(new MergeException(new StringBuilder(KMergeConstants.kNewline)
					.append("ERROR: The directory \"")
					.append(absolutePathDir)
					.append("\" given as input doesn't exist.Please check the input.")
					.toString()));
		}
		else if(dir.isDirectory())
		{
			File [] children = dir.listFiles
			(
				new FileFilter()
				{
					// Accepts only regular files whose extension, ignoring case, is profile, pbl
					// or pbd.
					public boolean accept(File pathname) {
						boolean retValue = false;
						
						if(pathname.isFile())
						{
							String ext = getFileExtension(pathname.getName());
							if( "profile".equalsIgnoreCase(ext) ||
					            "pbl".equalsIgnoreCase(ext) ||
					            "pbd".equalsIgnoreCase(ext)
					          )
							{
								retValue = true;
							}
						}
						return retValue;
					}
				}
			);
			
			for(File child : children)
			{
				// If two names differ only in case, the one put last replaces the earlier entry.
				result.put(child.getName().toLowerCase(), child.getPath());
			}
		}

		return result;
	}
	
	/**
	 * Returns the text after the last dot, e.g. "agent.profile" gives "profile". It returns null
	 * when there is no dot, when the only dot is the first character (".pbd"), or when the dot is
	 * the last character ("a.").
	 */
	private static String getFileExtension(String fileName)
	{
		String ext = null;
		
		int dotPos = fileName.lastIndexOf(".");
		
		if(dotPos > 0 
	    && dotPos <= fileName.length() - 2)
		{
			ext = fileName.substring(dotPos + 1);
		}
		
		return ext;
	}
	
	/**
	 * 
	 * @param leftProfilePath
	 * @param rightProfilePath
	 * @throws IOException
	 */
	@Deprecated
	private static void mergeProfile(String leftProfilePath, String rightProfilePath, IRulesEngine engine) throws IOException {
		// Same read-and-merge sequence as the merge branch of doMerge for profiles only, but the
		// result always overwrites the left file in place.
		Profile mergedConfig = null;
		
		BufferedReader rightReader = new BufferedReader(new FileReader(rightProfilePath));
		
		Profile rightConfig = Profile.read(rightReader);
		rightReader.close();

		BufferedReader leftReader = new BufferedReader(new FileReader(leftProfilePath));
		Profile leftConfig = Profile.read(leftReader);
		leftReader.close();

		mergedConfig = leftConfig.merge(rightConfig, engine);
		
		write(mergedConfig, leftProfilePath);
	}
	
	/**
	 * 
	 * @param leftPbdPath
	 * @param rightPbdPath
	 * @throws IOException
	 */
	@Deprecated
	public static void mergePbd(String leftPbdPath, String rightPbdPath, IRulesEngine engine) throws IOException {
		// Same as mergeProfile for PBD files: the update side is read first and the merged result
		// replaces the file at leftPbdPath.
		PBD mergedConfig = null;
		
		BufferedReader rightReader = new BufferedReader(new FileReader(rightPbdPath));
		
		PBD rightConfig = PBD.read(rightReader);
		rightReader.close();

		BufferedReader leftReader = new BufferedReader(new FileReader(leftPbdPath));
		PBD leftConfig = PBD.read(leftReader);
		leftReader.close();
		
		mergedConfig = leftConfig.merge(rightConfig, engine);
		
		write(mergedConfig, leftPbdPath);
	}
	
	/**
	 * 
	 * @param leftPblPath
	 * @param rightPblPath
	 * @throws IOException
	 */
	@Deprecated
	private static void mergePbl(String leftPblPath, String rightPblPath, IRulesEngine engine) throws IOException {
		// Same as mergeProfile for PBL files; the merged result overwrites the file at
		// leftPblPath.
		PBL mergedConfig = null;
		
		BufferedReader rightReader = new BufferedReader(new FileReader(rightPblPath));
		
		PBL rightConfig = PBL.read(rightReader);
		rightReader.close();

		BufferedReader leftReader = new BufferedReader(new FileReader(leftPblPath));
		PBL leftConfig = PBL.read(leftReader);
		leftReader.close();
		
		mergedConfig = leftConfig.merge(rightConfig, engine);
		
		write(mergedConfig, leftPblPath);
	}

	/**
	 * 
	 * @param mergeableObj The config to write.
	 * @param leftPblPath The path of the output file.
	 * @throws IOException
	 */
	private static void write(IMergeable<?> mergeableObj, String leftPblPath) throws IOException {
		// FileWriter creates the file or truncates an existing one, so the target holds only the
		// newly written config.
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		try {
			fw = new FileWriter(leftPblPath);
			bw = new BufferedWriter(fw);
			
			mergeableObj.write(bw);
			bw.flush();
		} 
		catch (IOException e) 
		{
			// Write failures reach the caller; failures while closing are ignored.
			throw e;
		} 
		finally 
		{
			// The buffered writer is closed first so its buffer is flushed to the file
			if(bw != null)
			{
				try
				{
					bw.close();
				}
				catch(IOException ioee)
				{
					//Do Nothing.
				}
			}
			
			if(fw != null)
			{
				try
				{
					fw.close();
				}
				catch(IOException ioee)
				{
					//Do Nothing.
				}
			}
		}
	}
}
