/*
 * Holds the string values used as lookup keys for agent text and messages. Each lookup uses the
 * value, not the constant name, and several values differ from their names. The values in the
 * first group start with "EPA_" and have no argument-count suffix. Later values are lowercase, and
 * most end in "_1P" or "_2P", as the cron keys do where CronEntry passes one or two arguments.
 */
package com.dorratra.introscope.epagent.properties;

public interface KEPAgentStringsKeys
{
	String kIntroscopeEPAgentLongName = "EPA_Long_Name";
	String kIntroscopeEPAgentShortName = "EPA_Short_Name";
	
	String kSRStartupSucceededMessage = "EPA_Startup_Succeeded_Message";
	String kCommandLineOptionsHeader = "EPA_Command_Line_Options_Header";
	String kCommandLineMissingArgument = "EPA_Command_Line_Missing_Argument";
	String kCommandLineHelpHelpCommand = "EPA_Command_Line_Help_Help_Command";
	String kCommandLineHelpVerboseCommand = "EPA_Command_Line_Help_Verbose_Command";

	String kConfigFileLoading = "EPA_Config_File_Loading";
	String kConfigFileErrFileNotFound = "EPA_Config_File_Err_File_Not_Found";

	/**
	 * From here most values carry an argument-count suffix, though a few value texts differ from
	 * their constant names.
	 */
	String kEPAFailedToStartKey_1P = "failed_to_start_1P"; 
	String kClassNotFoundForPluginKey_2P = "class_not_found_for_plugin_2P";
	String kNoSuitableEntryPointForPluginKey_1P = "no_entry_point_1P";
	String kInvalidPluginTimeoutValueKey_1P = "invalid_plugin_timeout_1P";
	
	String kInvalidPluginTypeKey_1P = "invalid_plugin_type_1P";
	/**
	 * The value here is "no_work_to_do_1P", and the next two read "stateless_plugin_both_types_1P"
	 * and "need_schedule_or_delay_1P", so lookups go by these texts.
	 */
	String kNoConfiguredPluginOrServerKey_1P = "no_work_to_do_1P";
	String kBothScheduleAndDelayKey_1P = "stateless_plugin_both_types_1P";
	String kInvalidStatelessPluginScheduleKey_1P = "need_schedule_or_delay_1P"; 
	String kInvalidDelayValueKey_2P = "invalid_delay_2P";
	
	String kInvalidMetricDataFormatKey_2P = "invalid_metric_data_2P";
	String kInvalidMetricValueKey_2P = "invalid_metric_value_2P";
	String kInvalidMetricNameErrorKey_2P = "invalid_metric_name_2P";
	String kInvalidMetricTypeErrorKey_2P = "invalid_metric_type_2P";
	
	String kStatelessPluginTimeoutErrorKey_1P = "stateless_plugin_timeout_1P";
	String kStatelessPluginUnknownErrorKey_1P = "stateless_plugin_error_1P";
	String kStatefulPluginQuitErrorKey_1P = "stateful_plugin_quit_1P";
	String kStatefulPluginRestartKey_1P = "stateful_plugin_restart_1P";
	
	String kSocketCloseErrorKey_1P = "error_closing_socket_1P";
	String kUnexpectedServerErrorKey_1P = "server_error_1P";
	String kProcessingConnectionKey_2P = "processing_connection_2P";
	
	String kStartingPluginKey_1P = "starting_plugin_1P";
	
	String kClassPluginError_1P = "class_plugin_error_1P";
	
	/**
	 * The constant name ends in _1P, but its value, "metric_not_displayed", has no such suffix.
	 */
	String kEPAgentPidAndReleaseErrorKey_1P = "metric_not_displayed";
}
