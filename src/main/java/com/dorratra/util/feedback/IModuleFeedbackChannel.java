/*
 * Declares the logging contract used with Module and SeverityLevel. It has enabled-checks that let
 * callers skip building a message, logging calls at each severity in forms with and without a
 * Module and a Throwable, and per-Module level get and set. Forms without a Module leave the
 * choice of module to the implementation: ModuleFeedbackChannelWrapper fills in its fixed Module,
 * while SafeFeedbackWrapper passes these forms through unchanged to its delegate.
 */
package com.dorratra.util.feedback;

public interface IModuleFeedbackChannel {
    // Check
    boolean isVerboseEnabled();

    boolean isDebugEnabled();

    boolean isTraceEnabled();

    boolean isErrorEnabled(Module module);

    boolean isWarningEnabled(Module module);

    boolean isInfoEnabled(Module module);

    boolean isVerboseEnabled(Module module);

    boolean isDebugEnabled(Module module);

    boolean isTraceEnabled(Module module);

    boolean isLogEnabled(SeverityLevel severity, Module module);

    // Log
    void error(String message);

    void error(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void verbose(String message);

    void verbose(String message, Throwable t);

    void debug(String message);

    void trace(String message);

    void debug(String message, Throwable t);

    /**
     * log takes the severity as a value, for callers that choose it at run time;
     * SeverityLevel.getLevelByName turns a name into one.
     */
    void log(SeverityLevel severity, String message);

    void log(SeverityLevel severity, String message, Throwable t);

    // Log (throwable message)
    void error(Throwable t);

    void verbose(Throwable t);

    void debug(Throwable t);

    // Logs - with Module
    void error(Module module, String message);

    void error(Module module, String message, Throwable t);

    void warn(Module module, String message);

    void warn(Module module, String message, Throwable t);

    void info(Module module, String message);

    void info(Module module, String message, Throwable t);

    void verbose(Module module, String message);

    void verbose(Module module, String message, Throwable t);

    void debug(Module module, String message);

    void debug(Module module, String message, Throwable t);

    void trace(Module module, String message);

    void trace(Module module, String message, Throwable t);

    void log(SeverityLevel severity, Module module, String message);

    void log(SeverityLevel severity, Module module, String message, Throwable t);

    /**
     * logImmediate has only Module forms, and SafeFeedbackWrapper still counts these calls toward
     * its limit.
     */
    void logImmediate(SeverityLevel severity, Module module, String message);

    void logImmediate(SeverityLevel severity, Module module, String message, Throwable t);

    // Other
    void setLevel(SeverityLevel level, Module module);

    SeverityLevel getLevel(Module module);

    SeverityLevel getEffectiveLevel(Module module);

    // Getters only
    String getApplicationName();

    String getModuleName();
}
