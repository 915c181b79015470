package com.dorratra.rave.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.util.PropertyNotFoundException;
import com.dorratra.util.PropertySubstitutionStringParser;
import com.dorratra.util.RaveUtil;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Random;

import org.apache.regexp.RE;

class RaveConfiguration implements IAgentConfiguration {
	// Rave data directory name
	private static final String RAVE_ROOT_DIR_NAME = "change_detector";
	// Rave profile directory name
	private static final String RAVE_PROFILE_DIR_NAME = "changeDetector_profiles";
	// Common prefix for all the parameters to follow
	private static final String PARAM_PREFIX = "introscope.changeDetector.";
	// Name of the parameter Rave uses to get the file name of the profile file
	// to read
	public static final String PARAM_PROFILE_FILE_NAME = PARAM_PREFIX + "profile";
	// Name of the parameter Rave uses to get the name of the profile directory
	public static final String PARAM_PROFILE_DIR = PARAM_PREFIX + "profileDir";
	// Name of the parameter Rave uses to get the name of the agent root parent
	// directory
	public static final String PARAM_AGENT_ROOT_NAME = PARAM_PREFIX + "rootDir";
	// Deprecated name of the parameter holding the agent ID
	public static final String PARAM_RAVE_AGENT_NAME = PARAM_PREFIX + "agentName";
	// Name of the parameter holding the agent ID
	public static final String PARAM_RAVE_AGENT_ID = PARAM_PREFIX + "agentID";
	// Name of the parameter that governs whether the automation agent should be
	// enabled for rave
	public static final String PARAM_RAVE_EPA_AGENT_ENABLE = PARAM_PREFIX + "enableEPA";
	// A key to check if rave has been enabled
	public static final String PARAM_ENABLE_CD = PARAM_PREFIX + "enable";
	// Name of the parameter that determines how long to wait before asking
	// isengard if it should connect
	private static final String PARAM_ISENGARD_STARTUP_WAIT_TIME = PARAM_PREFIX + "isengardStartupWaitTimeInSec";
	// Name of the parameter that determines how many times to wait before asking
	// isengard if it should connect
	private static final String PARAM_ISENGARD_STARTUP_WAIT_COUNT = PARAM_PREFIX + "isengardStartupWaitCount";
	// Name of the parameter that determines how long to wait between
	// reconnection attempts
	private static final String PARAM_WAIT_TM_BTWN_RECONNECTS = PARAM_PREFIX + "waitTimeBetweenReconnectInSec";
	public static final String CHANGE_DETECTOR_AUTO_ID = "CDAID_";
	public static final String CHANGE_DETECTOR_AUTO_ID_EXTENSION = ".id";
	public static final String CHANGE_DETECTOR_AUTO_ID_TMP_EXTENSION = ".tmp";
	public static final String CHANGE_DETECTOR_AUTO_ID_REGEXP = "[a-fA-F0-9]+";
	// Fields
	private final IModuleFeedbackChannel feedback;
	private final String dataSourcesProfileFileName;
	private final String dataSourcesProfileDir;
	private final String raveRootDirName;
	private final String raveAgentID;
	private final boolean enableEPAAgent;
	private final IndexedProperties agentProps;
	// Constructor
	RaveConfiguration(IModuleFeedbackChannel feedback, IAgent coreAgent) throws ConfigurationException {
		this.feedback = feedback;
		agentProps = coreAgent.IAgent_getIndexedProperties();
		// ChangeDetector-config.xml - Subtle NT assumption of "\" in profile
		// directory
		String tmpDataSourcesProfileFileName = getPropertyFromConfigOrParam(PARAM_PROFILE_FILE_NAME);
		if (tmpDataSourcesProfileFileName != null) {
			try {
				PropertySubstitutionStringParser parser = new PropertySubstitutionStringParser(tmpDataSourcesProfileFileName, agentProps, true);
				tmpDataSourcesProfileFileName = parser.getPropertySubstitutedString();
			} catch (PropertyNotFoundException pnfe) {
				feedback.warn("Error while substituting property in data sources profile file name property");
				feedback.verbose(pnfe);
			} catch (IllegalArgumentException iae) {
				feedback.warn("Error while substituting property in data sources profile file name property");
				feedback.verbose(iae);
			}
		} else {
			tmpDataSourcesProfileFileName = "ChangeDetector-config.xml";
			feedback.warn("ChangeDetector data source configuration file not specified.  The default 'ChangeDetector-config.xml' will be used.");
		}
		// A value is treated as relative only if it is at least two characters long, does not
		// start with '\' or '/', and has no drive colon as its second character. For example
		// "conf/cd.xml" is resolved against the agent configuration directory, while "C:\cd.xml"
		// and "/opt/cd.xml" are kept as they are.
		if (tmpDataSourcesProfileFileName != null && tmpDataSourcesProfileFileName.length() > 1 && tmpDataSourcesProfileFileName.charAt(0) != '\\' && tmpDataSourcesProfileFileName.charAt(0) != '/' && tmpDataSourcesProfileFileName.charAt(1) != ':') {
			// Assume it's a relative path
			IResource resource = coreAgent.IAgent_getConfigurationResource();
			URL agentConfigUrl = null;
			try {
				agentConfigUrl = resource.IResource_getURL();
			} catch (MalformedURLException e) {
				String errMsg = "Failed retrieving ChangeDetector root location!";
				feedback.error(errMsg, e);
			}
			// The base folder is the parent of the agent configuration file. Its URL form is
			// decoded, so for example "%20" becomes a space.
			String agentWilyFolder = new File(agentConfigUrl.getFile()).getParentFile().getAbsolutePath();
			agentWilyFolder = URLDecoder.decode(agentWilyFolder);
			StringBuffer agentDirNameBuf = new StringBuffer(agentWilyFolder).append(File.separatorChar).append(tmpDataSourcesProfileFileName);
			tmpDataSourcesProfileFileName = agentDirNameBuf.toString();
		}
		this.dataSourcesProfileFileName = tmpDataSourcesProfileFileName;
		// changeDetector_profiles
		dataSourcesProfileDir = resolveRaveProfileDirName(coreAgent, agentProps);
		// change_detector
		String raveRootParentDirName = resolveRaveRootParentDirName(coreAgent, agentProps);
		// The root parent directory must exist before the agent ID is resolved, because ID files
		// are looked up and created inside it.
		try {
			// Create the change_detector directory
			RaveUtil.checkCreateMandatoryDirectory(raveRootParentDirName, feedback);
		} catch (IOException e) {
			throw new ConfigurationException(e.getMessage());
		}
		raveAgentID = resolveRaveAgentID(raveRootParentDirName);
		// change_detector/<agent_id>
		raveRootDirName = raveRootParentDirName + raveAgentID + File.separatorChar;
		// EPA agent enable
		enableEPAAgent = getPropertyFromConfigOrParamWithDefault(RaveConfiguration.PARAM_RAVE_EPA_AGENT_ENABLE, true);
	}
	/**
	 * Resolution order: agentID, then the deprecated agentName, and only when both are missing or
	 * blank, an ID read from or created in the root parent directory. A configured ID gets
	 * property substitution and a character check. An automatic ID gets neither.
	 */
	private final String resolveRaveAgentID(String raveRootParentDirName) throws ConfigurationException {
		String tmpRaveAgentID = getPropertyFromConfigOrParam(PARAM_RAVE_AGENT_ID);
		if (tmpRaveAgentID == null) {
			// Try existing property for backwards compatibility
			tmpRaveAgentID = getPropertyFromConfigOrParam(PARAM_RAVE_AGENT_NAME);
			if (tmpRaveAgentID != null) {
				feedback.warn("The property " + PARAM_RAVE_AGENT_NAME + " has been deprecated. Please use " + PARAM_RAVE_AGENT_ID + " instead. The next release of the product will not support " + PARAM_RAVE_AGENT_NAME + ".");
			}
		}
		if (tmpRaveAgentID != null) {
			tmpRaveAgentID = tmpRaveAgentID.trim();
		}
		if (tmpRaveAgentID == null || tmpRaveAgentID.length() == 0) {
			tmpRaveAgentID = readOrCreateNewAutoID(raveRootParentDirName);
		} else {
			try {
				// Unlike the path properties, this parser is built without the extra boolean flag.
				PropertySubstitutionStringParser parser = new PropertySubstitutionStringParser(tmpRaveAgentID, agentProps);
				tmpRaveAgentID = parser.getPropertySubstitutedString();
			} catch (PropertyNotFoundException pnfe) {
				feedback.warn("Error while substituting property in agent id property, agent id will be " + tmpRaveAgentID);
				feedback.verbose(pnfe);
			} catch (IllegalArgumentException iae) {
				feedback.warn("Error while substituting property in agent id property, agent id will be " + tmpRaveAgentID);
				feedback.verbose(iae);
			}
			// This check runs on the substituted value. If substitution failed, the raw value with
			// its placeholders is checked, and it may then be rejected.
			checkValidRaveAgentID(tmpRaveAgentID);
		}
		feedback.info("ChangeDetector agent ID is " + tmpRaveAgentID);
		return tmpRaveAgentID;
	}
	/**
	 * Exactly one valid ".id" file means that ID is reused across restarts. None means a new ID is
	 * created. More than one is ambiguous, so an explicit ID is required.
	 */
	private final String readOrCreateNewAutoID(String rootParentDirName) throws ConfigurationException {
		File raveRootParent = new File(rootParentDirName);
		// The directory was created in the constructor before this call. That order matters,
		// because listFiles gives no array for a directory that does not exist.
		File[] files = raveRootParent.listFiles(new AgentIDFileNameFilter(CHANGE_DETECTOR_AUTO_ID_EXTENSION, feedback));
		String tmpRaveAgentID;
		if (files.length > 1) {
			throw new ConfigurationException("Found more than one ChangeDetector agent ID file in " + raveRootParent.getAbsolutePath() + ". Can't determine ID automatically, ID must be provided via configuration!");
		} else if (files.length == 0) {
			// create
			tmpRaveAgentID = createIDAtomically(raveRootParent);
		} else {
			// use existing id
			tmpRaveAgentID = files[0].getName().substring(0, files[0].getName().length() - CHANGE_DETECTOR_AUTO_ID_EXTENSION.length());
		}
		return tmpRaveAgentID;
	}
	private String createIDAtomically(File raveRootParent) throws ConfigurationException {
		// The tentative ID is generated once and reused on every attempt, so all retries compete
		// for the same tmp file name, "CDAID_" followed by the generated key.
		String tentativeRaveAgentID = CHANGE_DETECTOR_AUTO_ID + GUIDGenerator.getInstance().generateKey();
		int count = 0;
		// At most three attempts are made. The second and third each wait a random 0 to 9 whole
		// seconds first, so agents starting together are less likely to collide again.
		while (count++ < 3) {
			if (count > 1) {
				int time = new Random().nextInt(10);
				feedback.info("Found more than one tmp file while attempting to automatically create a ChangeDetector agent ID, retrying after " + time + " seconds...");
				try {
					Thread.sleep(time * 1000);
				} catch (InterruptedException e) {
					feedback.info("Thread shouldn't have been interupted, ignoring...", e);
				}
			}
			// A null result means this attempt found other tmp files and backed off. A non-null
			// result is the final ID, either the new one or one already on disk.
			String actualRaveAgentID = createIDFileAtomically(raveRootParent, tentativeRaveAgentID);
			if (actualRaveAgentID != null) {
				return actualRaveAgentID;
			}
		}
		// This is reached only after all three attempts saw more than one tmp file, for example
		// when stale "CDAID_*.tmp" files were left by an earlier crash.
		feedback.error("Failed automatically generating ChangeDetector agent ID. This might have been caused by stale files with the prefix 'CDAID_' and extension '.tmp' lying in the directory '" + raveRootParent.getAbsolutePath() + "'. If so, delete these files and retry.");
		throw new ConfigurationException("Failed auto generating ChangeDetector agent ID.");
	}
	/**
	 * Each process first writes its own tmp file, then counts all valid tmp files. Only a process
	 * that sees exactly its own tmp file may turn it into the ".id" file. Anything else backs off
	 * and returns null so the caller can retry.
	 */
	protected String createIDFileAtomically(File raveRootParent, String tmpRaveAgentID) throws ConfigurationException {
		File tmpFile = createIDTmpFile(raveRootParent, tmpRaveAgentID);
		File[] files = raveRootParent.listFiles(new AgentIDFileNameFilter(CHANGE_DETECTOR_AUTO_ID_TMP_EXTENSION, feedback));
		// if we have more than one tmp file, we delete ours and go home,
		// something or someone else crashed before without deleting his tmp
		// file
		if (files.length > 1) {
			// Our own tmp file is removed before backing off, so it does not block the next
			// attempt of this or any other process.
			if (!tmpFile.delete()) {
				feedback.error("Failed deleting file " + tmpFile.getAbsolutePath() + ". This error will be ignored and the file left behind, but it must be manually deleted.");
			}
			// retry
			return null;
		} else if (files.length == 1) {
			// The single tmp file found is not ours, which means ours disappeared after it was
			// written. That cannot be retried, so configuration fails.
			if (!files[0].getName().equals(tmpFile.getName())) {
				throw new ConfigurationException("Tmp file " + tmpFile.getAbsolutePath() + "inadvertedly deleted!");
			} else {
				// An ".id" file may already exist, written by another process that won earlier, so
				// it is checked before ours is renamed.
				files = raveRootParent.listFiles(new AgentIDFileNameFilter(CHANGE_DETECTOR_AUTO_ID_EXTENSION, feedback));
				if (files.length == 0) {
					// The tmp file keeps its content, the ID plus '\n', so after the rename it
					// still passes the content check in AgentIDFileNameFilter for the ".id"
					// extension.
					tmpFile.renameTo(new File(raveRootParent, tmpRaveAgentID + CHANGE_DETECTOR_AUTO_ID_EXTENSION));
				} else {
					// Another ".id" file already exists, so our tmp file is dropped and the
					// existing ID is adopted below.
					if (!tmpFile.delete()) {
						feedback.error("Failed deleting file " + tmpFile.getAbsolutePath() + ". This error will be ignored and the file left behind, but it must be manually deleted.");
					}
					if (files.length > 1) {
						throw new ConfigurationException("Found more than one ChangeDetector agent ID file in " + raveRootParent.getAbsolutePath() + ". Can't determine ID automatically, ID must be provided via configuration!");
					} else {
						// The ID is the file name minus the ".id" suffix, for example
						// "CDAID_ab12.id" becomes "CDAID_ab12".
						tmpRaveAgentID = files[0].getName().substring(0, files[0].getName().length() - CHANGE_DETECTOR_AUTO_ID_EXTENSION.length());
					}
				}
				return tmpRaveAgentID;
			}
		} else {
			// retry
			return null;
		}
	}
	/**
	 * Writes the ID in ASCII followed by '\n' into "<id>.tmp" inside the given directory. The
	 * filter later compares this content against the file name. Any write or close failure becomes
	 * a ConfigurationException.
	 */
	final File createIDTmpFile(File raveRootParent, String id) throws ConfigurationException {
		FileOutputStream fos = null;
		File idFile = new File(raveRootParent, id + CHANGE_DETECTOR_AUTO_ID_TMP_EXTENSION);
		try {
			try {
				fos = new FileOutputStream(idFile);
				fos.write(id.getBytes("ASCII"));
				fos.write('\n');
			} catch (FileNotFoundException e) {
				String msg = "Failed creating ChangeDetector agent ID file " + idFile.getAbsolutePath();
				feedback.error(msg, e);
				throw new ConfigurationException(msg);
			} catch (UnsupportedEncodingException e) {
				String msg = "Failed creating ChangeDetector agent ID file " + idFile.getAbsolutePath();
				feedback.error(msg, e);
				throw new ConfigurationException(msg);
			} catch (IOException e) {
				String msg = "Failed creating ChangeDetector agent ID file " + idFile.getAbsolutePath();
				feedback.error(msg, e);
				throw new ConfigurationException(msg);
			}
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				String msg = "Failed closing ChangeDetector agent ID file " + idFile.getAbsolutePath();
				feedback.error(msg, e);
				throw new ConfigurationException(msg);
			}
		}
		return idFile;
	}
	/**
	 * Accepts only files whose name matches "CDAID_" plus hex digits plus the given extension, and
	 * whose content starts with that same name minus the extension. Names that match but have the
	 * wrong content are ignored instead of being treated as IDs.
	 */
	public static final class AgentIDFileNameFilter implements FilenameFilter {
		private final RE regExp;
		private String extension;
		private IModuleFeedbackChannel feedback;
		public AgentIDFileNameFilter(String extension, IModuleFeedbackChannel feedback) {
			this.extension = extension;
			this.feedback = feedback;
			regExp = new RE(CHANGE_DETECTOR_AUTO_ID + CHANGE_DETECTOR_AUTO_ID_REGEXP + extension);
		}
		public boolean accept(File parentDir, String name) {
			if (regExp.match(name)) {
				return checkValidIDFile(parentDir, name);
			}
			return false;
		}
		private final boolean checkValidIDFile(File parentDir, String name) {
			File file = new File(parentDir, name);
			FileInputStream fis = null;
			try {
				// The buffer holds the name without its extension. For "CDAID_ab12.tmp" (14 chars)
				// and ".tmp" (4 chars) it is 10 bytes, "CDAID_ab12".
				byte[] buffer = new byte[name.length() - extension.length()];
				fis = new FileInputStream(file);
				int count = fis.read(buffer);
				// A file shorter than the ID, including an empty file, is rejected. Only one read
				// is made, so content the stream returns in smaller pieces is also rejected.
				if (count < buffer.length) {
					return false;
				}
				byte[] nameBytes = name.getBytes("ASCII");
				for (int i = 0; i < count; i++) {
					// The name is compared byte by byte against the file's first bytes. The
					// trailing '\n' written by createIDTmpFile is not read.
					if (nameBytes[i] != buffer[i]) {
						return false;
					}
				}
			} catch (FileNotFoundException e) {
				feedback.warn("Failed to open tentative ChangeDetector agent extension ID file " + file.getAbsolutePath() + ". Ignoring file...");
				// bail
				return false;
			} catch (IOException e) {
				feedback.warn("File " + file.getAbsolutePath() + " doesn't seem to be a ChangeDetector agent extension ID file. Ignoring file...");
				// bail
				return false;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						feedback.warn("Failed closing tentative ChangeDetector agent extension ID file " + file.getAbsolutePath() + ". Ignoring failure...");
					}
				}
			}
			return true;
		}
	}
	/**
	 * Allowed characters are ASCII letters, digits, '_', '-' and '.'. An empty string passes,
	 * since the loop never runs.
	 */
	private final void checkValidRaveAgentID(String raveAgentName) throws ConfigurationException {
		for (int i = 0; i < raveAgentName.length(); i++) {
			char character = raveAgentName.charAt(i);
			if (!((character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z') || (character >= '0' && character <= '9') || (character == '_') || (character == '-') || (character == '.'))) {
				throw new ConfigurationException("Invalid " + "ChangeDetector" + " agent ID! " + "The " + "ChangeDetector" + " agent ID must be a combination of alphanumeric characters and the characters '_' and '-'");
			}
		}
	}
	/**
	 * Name and location of the profile configuration file
	 * 
	 * @return Name and location of the profile configuration file
	 */
	String getDataSourceProfileFileName() {
		return dataSourcesProfileFileName;
	}
	/**
	 * Name and location of the profile directory
	 * 
	 * @return Name and location of the profile directory
	 */
	String getDataSourceProfileDir() {
		return dataSourcesProfileDir;
	}
	/**
	 * Name and location of the root parent directory
	 * 
	 * @return Name and location of the root parent directory
	 */
	String getRaveRootDirName() {
		return raveRootDirName;
	}
	/**
	 * A unique name that Rave uses to identify itself in iGo
	 * 
	 * @return A unique name that Rave uses to identify itself in iGo
	 */
	String getRaveAgentID() {
		return raveAgentID;
	}
	/**
	 * The Integer value specified in seconds that Rave is to wait for Isengard
	 * to fully resume
	 * 
	 * @return The Integer value specified in seconds that Rave is to wait for
	 *         Isengard to fully resume
	 */
	int getIsengardWaitTimeInSec() {
		return getPropertyFromConfigOrParamWithDefault(PARAM_ISENGARD_STARTUP_WAIT_TIME, 30);
	}
	/**
	 * Number of times to wait for Isengard to fully resume before giving up
	 * 
	 * @return Number of times to wait for Isengard to fully resume before
	 *         giving up
	 */
	int getIsengardWaitCount() {
		return getPropertyFromConfigOrParamWithDefault(PARAM_ISENGARD_STARTUP_WAIT_COUNT, 20);
	}
	/**
	 * Will the Automation agent be enabled?
	 * 
	 * @return Will the Automation agent be enabled?
	 */
	boolean isEPAAgentEnabled() {
		return enableEPAAgent;
	}
	/**
	 * Time in seconds to wait between reconnects to Isengard
	 */
	int getWaitTimeBetweenConnectsInSec() {
		return getPropertyFromConfigOrParamWithDefault(PARAM_WAIT_TM_BTWN_RECONNECTS, 15);
	}
	/**
	 * Resolves the name of the data sources profile directory, which will be
	 * used to resolve the location of the profile XML files.
	 */
	private String resolveRaveProfileDirName(IAgent coreAgent, IndexedProperties agentProps) {
		/**
		 * <pre> Algorithm to resolve the path to RaveProfileDir: 1. If
		 * PROFILE_DIR is specified and relative, calculate the absolute path
		 * relative to the core agent configuration directory 2. If PROFILE_DIR
		 * is not specified or blank, use the core agent configuration
		 * directory + 'change_detector' 3. If that default directory does not
		 * exist, return null 4. Otherwise, return the separator-terminated
		 * profile dir name </pre>
		 */
		StringBuffer raveProfileDirNameBuf = null;
		String profileDir = getPropertyFromConfigOrParam(PARAM_PROFILE_DIR);
		if (profileDir != null) {
			// substitute any properties before comparing the resolved property
			// to "null" and ""
			try {
				// Substitution runs before the blank check, so a value that resolves to an empty
				// string still falls back to the default.
				PropertySubstitutionStringParser parser = new PropertySubstitutionStringParser(profileDir, agentProps, true);
				profileDir = parser.getPropertySubstitutedString();
			} catch (PropertyNotFoundException pnfe) {
				feedback.warn("Error while substituting property in data sources profile directory property");
				feedback.verbose(pnfe);
			} catch (IllegalArgumentException iae) {
				feedback.warn("Error while substituting property in data sources profile directory property");
				feedback.verbose(iae);
			}
			if (profileDir != null && profileDir.length() > 1 && profileDir.charAt(0) != '\\' && profileDir.charAt(0) != '/' && profileDir.charAt(1) != ':') {
				// Assume it's a relative path
				IResource resource = coreAgent.IAgent_getConfigurationResource();
				URL agentConfigUrl = null;
				try {
					agentConfigUrl = resource.IResource_getURL();
				} catch (MalformedURLException e) {
					String errMsg = "Failed retrieving ChangeDetector root location!";
					feedback.error(errMsg, e);
				}
				String agentWilyFolder = new File(agentConfigUrl.getFile()).getParentFile().getAbsolutePath();
				agentWilyFolder = URLDecoder.decode(agentWilyFolder);
				StringBuffer agentDirNameBuf = new StringBuffer(agentWilyFolder).append(File.separatorChar).append(profileDir);
				profileDir = agentDirNameBuf.toString();
			}
			raveProfileDirNameBuf = new StringBuffer(profileDir);
			if (raveProfileDirNameBuf.length() == 0) {
				feedback.warn("Value for ChangeDetector profile directory is blank, will use default if it exists.");
			}
		}
		// The default is the configuration directory plus "change_detector", not
		// RAVE_PROFILE_DIR_NAME.
		if (raveProfileDirNameBuf == null || raveProfileDirNameBuf.length() == 0) {
			IResource resource = coreAgent.IAgent_getConfigurationResource();
			URL agentConfigUrl = null;
			if (resource == null) {
				// the core agent may have no configuration resource
				return null;
			}
			try {
				agentConfigUrl = resource.IResource_getURL();
			} catch (MalformedURLException e) {
				String errMsg = "Failed retrieving ChangeDetector root location!";
				feedback.error(errMsg, e);
			}
			String agentWilyFolder = new File(agentConfigUrl.getFile()).getParentFile().getAbsolutePath();
			agentWilyFolder = URLDecoder.decode(agentWilyFolder);
			raveProfileDirNameBuf = new StringBuffer(agentWilyFolder).append(File.separatorChar).append(RAVE_ROOT_DIR_NAME).append(File.separatorChar);
			File profileDirFile = new File(raveProfileDirNameBuf.toString());
			if (!profileDirFile.exists()) {
				// no rave profile dir specified
				return null;
			}
		}
		// make sure it's '/' terminated
		if (raveProfileDirNameBuf.charAt(raveProfileDirNameBuf.length() - 1) != File.separatorChar) {
			raveProfileDirNameBuf.append(File.separatorChar);
		}
		return raveProfileDirNameBuf.toString();
	}
	/**
	 * Always returns a path ending in a separator. A missing or blank value falls back to
	 * "change_detector" under the agent configuration directory.
	 */
	private String resolveRaveRootParentDirName(IAgent coreAgent, IndexedProperties agentProps) throws ConfigurationException {
		String rootName = getPropertyFromConfigOrParam(PARAM_AGENT_ROOT_NAME);
		if (rootName != null) {
			// substitute any properties before comparing the resolved property
			// to NULL 
			try {
				PropertySubstitutionStringParser parser = new PropertySubstitutionStringParser(rootName, agentProps, true);
				rootName = parser.getPropertySubstitutedString();
			} catch (PropertyNotFoundException pnfe) {
				feedback.warn("Error while substituting property in root directory property");
				feedback.verbose(pnfe);
			} catch (IllegalArgumentException iae) {
				feedback.warn("Error while substituting property in root directory property");
				feedback.verbose(iae);
			}
			if (rootName == null || rootName.length() == 0) {
				feedback.warn("Value for ChangeDetector root directory is blank, will use default.");
				rootName = RAVE_ROOT_DIR_NAME;
			}
		} else {
			rootName = RAVE_ROOT_DIR_NAME;
		}
		StringBuffer raveRootDirNameBuf = null;
		File rootFile = new File(rootName);
		// Here absoluteness is decided by File.isAbsolute, not by the character checks used for
		// the profile file and profile directory.
		if (rootFile.isAbsolute()) {
			raveRootDirNameBuf = new StringBuffer(rootName);
		} else {
			// relative spec., let's build the path using the main TdAgent dir
			IResource resource = coreAgent.IAgent_getConfigurationResource();
			URL agentConfigUrl = null;
			try {
				agentConfigUrl = resource.IResource_getURL();
			} catch (MalformedURLException e) {
				String errMsg = "Failed retrieving ChangeDetector root location!";
				feedback.error(errMsg, e);
				throw new ConfigurationException(errMsg + e.getMessage());
			}
			String agentWilyFolder = new File(agentConfigUrl.getFile()).getParentFile().getAbsolutePath();
			agentWilyFolder = URLDecoder.decode(agentWilyFolder);
			raveRootDirNameBuf = new StringBuffer(agentWilyFolder).append(File.separatorChar).append(rootName).append(File.separatorChar);
			feedback.info("ChangeDetector agent root dir is " + raveRootDirNameBuf);
		}
		// make sure it's '/' terminated
		if (raveRootDirNameBuf.charAt(raveRootDirNameBuf.length() - 1) != File.separatorChar) {
			raveRootDirNameBuf.append(File.separatorChar);
		}
		return raveRootDirNameBuf.toString();
	}
	private String getMandatoryPropertyFromConfigOrParam(String propName) throws ConfigurationException {
		String propValue = getPropertyFromConfigOrParam(propName);
		if (propValue == null) {
			String errMsg = "Mandatory property '" + propName + "' not specified! This property must be specified in the configuration file!";
			feedback.error(errMsg);
			throw new ConfigurationException(errMsg);
		}
		return propValue;
	}
	/**
	 * The hierarchy to find a property is System Property, Configuration file
	 * property, default
	 * 
	 * @param propName
	 * @param defaultValue
	 * @return boolean value of property
	 */
	private boolean getPropertyFromConfigOrParamWithDefault(String propName, boolean defaultValue) {
		String propValue = getPropertyFromConfigOrParam(propName);
		if (propValue == null) {
			return defaultValue;
		}
		// Only "true" or "false", in any letter case, is recognised. Any other value gives false,
		// not the supplied default.
		if (Boolean.TRUE.toString().equalsIgnoreCase(propValue)) {
			return true;
		} else if (!Boolean.FALSE.toString().equalsIgnoreCase(propValue)) {
			feedback.warn("Invalid value for boolean property '" + propName + "'. Must be either 'true' or 'false', defaulting to false.");
		}
		return false;
	}
	/**
	 * The hierarchy to find a property is System Property, Configuration file
	 * property, default
	 * 
	 * @param propName
	 * @param defaultValue
	 * @return int value of the property
	 */
	private int getPropertyFromConfigOrParamWithDefault(String propName, int defaultValue) {
		String propValue = getPropertyFromConfigOrParam(propName);
		if (propValue == null)
			return defaultValue;
		int result = 0;
		try {
			// Any parseable integer is accepted, including zero and negative values. Only text
			// that does not parse falls back to the default.
			result = Integer.parseInt(propValue);
		} catch (NumberFormatException ex) {
			feedback.warn("Invalid value for integer property '" + propName + "'. Default value of " + defaultValue + " will be used instead.");
			result = defaultValue;
		}
		return result;
	}
	/**
	 * The hierarchy to find a property is System Property, then Configuration
	 * file property
	 * 
	 * @param propName
	 * @return value of property if it exists, otherwise null
	 */
	private final String getPropertyFromConfigOrParam(String propName) {
		// A JVM system property always wins over the agent properties, even when it is empty.
		String propValue = System.getProperty(propName);
		if (propValue != null) {
			// WE are using the System property
			feedback.debug("Using " + "ChangeDetector" + " configuration property (" + propName + ") specified in system property!");
		} else {
			propValue = (String) agentProps.get(propName);
		}
		feedback.debug("Property Name: '" + propName + "'; Value: '" + propValue + "'");
		return propValue;
	}
	public String getProperty(String propertyName) {
		return getPropertyFromConfigOrParam(propertyName);
	}
	public int getProperty(String propertyName, int defaultValue) {
		return getPropertyFromConfigOrParamWithDefault(propertyName, defaultValue);
	}
	public boolean getProperty(String propertyName, boolean defaultValue) {
		return getPropertyFromConfigOrParamWithDefault(propertyName, defaultValue);
	}
}
