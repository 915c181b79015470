package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.org.apache.log4j.RollingFileAppender;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.LogFileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * This simple extension of RollingFileAppender will automate the naming of the agent's log file.
 * The actual log file will be named by appending the processed agent name or a unique timestamp
 * to the base log file name.
 */
public class AutoNamingRollingFileAppender extends RollingFileAppender implements INameChangeListener {
	
	private boolean fLogFileAutoNamingEnabled = false;
	private String fSuffix = null;
	private String fBaseLogFileName = null;
	private boolean fTimestampSetBefore = false;
	private String fLastLogFileName = null;
	private IAgent fAgent = null;
	
	/**
	 * Without an agent, auto naming stays disabled and fSuffix stays null, so every setFile passes
	 * the name through unchanged.
	 */
	public AutoNamingRollingFileAppender(){
		super();
		try {
			fAgent = AgentShim.getAgent();
		} catch (AgentNotAvailableException anae){
			AgentShim.handleError("AutoNamingRollingFileAppender: Unable to access Introscope Agent.  Auto Naming of the Introscope Agent logfile will be disabled", anae);
		}
		if (fAgent != null){
			fLogFileAutoNamingEnabled = fAgent.IAgent_isLogFileAutoNamingEnabled();
			
			// The connection may be absent at construction time; fSuffix then stays null and the
			// first setFile falls back to a timestamp.
			IsengardServerConnectionManager serverConnection = fAgent.IAgent_getIsengardServerConnection();
			if (serverConnection != null){
				fSuffix = serverConnection.getActualAgentName();
			}
	
			if (fLogFileAutoNamingEnabled){
				// Registered only when auto naming is on, so name changes never rename a log file
				// that was not auto named.
				fAgent.IAgent_addNameChangeListener(this);
			}
		}
	}
			
	/**
	 * Sets the suffix appended to the agent's log file name.
	 */
	public void setSuffix(String suffix){
		this.fSuffix = suffix;
		if (isLogFileAutoNamingEnabled()){
			if (fBaseLogFileName != null){
				// Always re-derives the name from the first name ever given, so suffixes never
				// pile up on an already suffixed name.
				setFile(fBaseLogFileName);
			}
		}
	}
	
	/**
	 * Determines if log file auto naming is enabled for the agent.
	 * @return true if auto naming is enabled
	 */
	private boolean isLogFileAutoNamingEnabled(){
		return fLogFileAutoNamingEnabled;
	}
	
	/**
	 * Overrides method setFile in FileAppender to set the name of the agent's log file.
	 * The actual log file name will be the base log file name with the
	 * agent name or a unique timestamp appended to it.
	 */
	public void setFile(String fileName){
		// Only the first file name is kept as the base; later calls, including those from
		// setSuffix, pass the base back in.
		if (fBaseLogFileName == null){
			fBaseLogFileName = fileName;
		}
		if (isLogFileAutoNamingEnabled()){
			// Records the currently open file so the four-argument setFile can rename it to the
			// newly derived name.
			fLastLogFileName = this.fileName;
			// The timestamp is applied at most once; after that a null suffix goes to
			// appendIdentifierToLogFileName instead.
			if (fSuffix == null && !fTimestampSetBefore){
				try {
					fileName = LogFileUtilities.appendUniqueTimestampToLogFileName(fileName);
				} catch (Exception e){
					// If the timestamp cannot be appended, the plain base name is used.
					fileName = fBaseLogFileName;
				}
				fTimestampSetBefore = true;
			} else {
				fileName = LogFileUtilities.appendIdentifierToLogFileName(fileName, fSuffix);
			}
		}		
		super.setFile(fileName);
	}

	/**
	 * Sets and *opens* the file where the log output will go.
	 * If autonaming is enabled and the file name differs from the previous log file name,
	 * the previous log file is closed and renamed to the new name before opening it.
	 * If the rename fails, the previous log file name is set again.
	 *
	 * @param fileName The path to the log file.
	 * @param append If true will append to fileName. Otherwise will truncate fileName.
	 */
	public synchronized void setFile(String fileName, boolean append,
	                                 boolean bufferedIO, int bufferSize) throws IOException {
		// Renaming happens only when an earlier file exists and the new name differs from it.
		if (isLogFileAutoNamingEnabled() 
		&& fileName != null
		&& fLastLogFileName != null
		&& fileName.compareTo(fLastLogFileName) != 0) {
			// The stream must be closed before the rename, or the old file may still be held open.
			reset(); // Close the stream and release any locks on the previous log file before renameing.
			File oldFile = new File(fLastLogFileName);
			File newFile = new File(fileName);
			if (oldFile.exists()) {
				boolean success = LogFileUtilities.renameLogFile(fLastLogFileName, fileName, getAppend(), 256*1024);
				if (success) {
					// After a successful rename the moved content is appended to rather than
					// truncated.
					append = true;
					fAgent.IAgent_getModuleFeedback().info(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Log_File_Renamed_Message", fLastLogFileName, fileName));
				} else {
					fAgent.IAgent_getModuleFeedback().info(fAgent.IAgent_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Log_File_Renaming_Failed_Message", fLastLogFileName, fileName));
					// On failure the name is derived again from the last file name, which
					// re-enters setFile with auto naming still on.
					setFile(fLastLogFileName);
				}
			}
		}
		super.setFile(fileName, append, bufferedIO, bufferSize);
	}
	
	/**
	 * INameChangeListener interface method
	 */
	public void INameChangeListener_nameChanged(String newName){
		setSuffix(newName);
		// Reopening happens only once a file has been set; activateOptions then applies the
		// renamed file.
		if (this.fileName != null){
			activateOptions();
		}
	}
}
