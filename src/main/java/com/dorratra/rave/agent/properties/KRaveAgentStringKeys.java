/*
 * String constants that serve as lookup keys, gathered in one interface so that any class
 * implementing or importing it can use them unqualified. Each key's value is a fixed literal, and
 * lookups match on that literal, not on the constant's name.
 */
package com.dorratra.rave.agent.properties;

public interface KRaveAgentStringKeys {
	
	public static final String kRaveAgentPrintableName = "Rave_Agent_Printable_Name";
	public static final String kRaveAgentEnabled = "Rave_Agent_Enabled";
    public static final String kRaveAgentLogFileOpened = "Rave_Agent_Log_File_Opened";
	public static final String kRaveAgentDisabledByUserError = "Rave_Agent_Disabled_By_User_Error";
	/**
	 * Both message keys end in _Log_File in their values, without the Message suffix that their
	 * constant names carry.
	 */
	public static final String kRaveAgentSettingsAppendLogFileMessage = "Rave_Agent_Settings_Append_Log_File";
	public static final String kRaveAgentSettingsOverwriteLogFileMessage = "Rave_Agent_Settings_Overwrite_Log_File";

	public static final String kRaveAgentLogFileNotSpecifiedError = "Rave_Agent_Log_File_Not_Specified_Error";
	

	public static final String kRaveAgentLogCreationFailureReasonAttached = "Rave_Agent_Log_Creation_Failure_Reason_Attached";
	public static final String kRaveAgentLogFileRenamed = "Rave_Agent_Log_File_Renamed";
	public static final String kRaveAgentLogFileRenamingFailed = "Rave_Agent_Log_File_Renaming_Failed";
	public static final String kRaveAgentLogFileUnableToOpenLogFile = "Rave_Agent_Log_File_Unable_To_Open_Log_File";
	public static final String kRaveAgentLogFileUnableToAppendUniqueTimestampToLogFile = "Rave_Agent_Log_File_Unable_To_Append_Unique_Timestamp_To_Log_File";
	
	public static final String kRaveAgentExceptionWhileCollectingClassfileError = "Rave_Agent_Exception_While_Collecting_Classfile_Error";
	/**
	 * The value ends in _Class and lacks the _Error suffix that the constant name has, so anything
	 * stored under it must use this exact string.
	 */
	public static final String kRaveAgentFailedToSaveClassError = "Rave_Agent_Failed_To_Save_Class";
	
	/**
	 * This value and the next have no underscores, unlike the other keys, so they must be spelled
	 * exactly as shown wherever they are looked up.
	 */
	public static final String kFormattedProductNameAndReleaseAndBuildString = "FormattedProductNameAndReleaseAndBuildString";
	public static final String kFormattedChangeDetectorReleaseAndBuildString = "FormattedChangeDetectorReleaseAndBuildString";
	/**
	 * The constant name mixes camel case with an underscore suffix, while its value follows the
	 * underscore style of the other keys.
	 */
	public static final String kReleaseString_Key = "Release_String_Key";
	public static final String kBuildNumberStringKey = "Build_Number_String_Key";
	
	
}
