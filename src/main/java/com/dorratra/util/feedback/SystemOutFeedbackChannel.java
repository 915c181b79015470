/*
 * Writes log lines and stack traces to the process console through two auto-flushing PrintWriters:
 * messages at ERROR level and every throwable go to System.err, and all other messages go to
 * System.out. Each public logging overload funnels into log(level, message, throwable). That
 * method checks the level against one channel-wide threshold and then hands off to doLog, which
 * prints the message line and the stack trace separately. Module arguments are accepted only to
 * satisfy the interface; the printed module is always the name held by the channel. Writing and
 * timestamp formatting share one private lock.
 */
package com.dorratra.util.feedback;

import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

/**
   SystemOutFeedbackChannel is used to log exceptions, messages, and stack traces to the system console.  

*/
public final class SystemOutFeedbackChannel implements IModuleFeedbackChannel {

    /**
       Creates a new SystemOutFeedbackChannel for the given ModuleName.
   
       @param inModuleName specifies the module name
      
      
    */
    public SystemOutFeedbackChannel( String inModuleName ) {
	// With no level given, the threshold starts at VERBOSE, so any level that compares at or below
	// VERBOSE is printed.
	this(inModuleName, SeverityLevel.VERBOSE );
    }

    /**
       Creates a new SystemOutFeedbackChannel for the given ModuleName.
   
       @param inModuleName specifies the module name
       @param defaultLevel specifies the initial severity level
      
      
    */
    public SystemOutFeedbackChannel( String inModuleName, SeverityLevel defaultLevel ) {
	super();

	// Set the default severity level...
	fSeverityLevel = defaultLevel;

	// Set the initial ModuleName
	fModuleName = inModuleName;
    }

    /**
       Sets the ModuleName associated with this channel.
   
    */
    public void setModuleName( String inModuleName ) {
	fModuleName = inModuleName;
    }

    /**
       Returns the ModuleName associated with this channel.
   
    */
    public String getModuleName() {
	return fModuleName;
    }

    /**
     * Returns a fixed label that does not depend on the module name or any configuration.
     */
    public final String getApplicationName() {
	return "SystemOutFeedback";
    }

    private DateFormat createTimeFormat() {
	// Short date style with long time style in the default locale. The result is built once into
	// fTimeFormat and shared, so callers must hold the channel lock while formatting.
	return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG );
    }

    private Object getFeedbackChannelLock() {
	return fLock;
    }

    private void writeSegment( PrintWriter outWriter, String inSegment ) {
	outWriter.print("[");
	outWriter.print(inSegment);
	outWriter.print("]");
    }

    private void writeFormattedTimestamp( PrintWriter outWriter ) {
	writeFormattedTimestamp( outWriter, new Date() );
    }

    private void writeFormattedTimestamp( PrintWriter outWriter, Date inTimestamp ) {
	// DateFormat instances are not synchronized, so formatting happens under the channel lock.
	// Java monitors are reentrant, so callers that already hold the lock can enter again.
	synchronized( getFeedbackChannelLock() ) {
	    if ( fTimeFormat != null ) {
		outWriter.print(fTimeFormat.format(inTimestamp));
	    }
	}
    }

    private void doLog( SeverityLevel inLevel, String inMessage, Throwable inThrowable ) {
	// Message and throwable are handled independently. A null message, as error(Throwable) passes,
	// prints only the stack trace, and a null throwable prints only the line.
	if ( inMessage != null) doLogMessage( inLevel, inMessage );
	if ( inThrowable != null ) doLogException( inThrowable );
    }

    private void doLogMessage( SeverityLevel inLevel, String inMessage ) {
	synchronized( getFeedbackChannelLock() ) {

	    PrintWriter outWriter;

	    // ERROR goes to System.err, all other traffic will go to System.out
	    if ( inLevel == SeverityLevel.ERROR ) {
		// Get the error writer
		outWriter = getErrorWriter();
	    } else {
		// Get the default writer
		outWriter = getOutputWriter();
	    }

	    // Produces lines such as "<timestamp> [ERROR] [myModule] text". A null module name prints
	    // as [null], because PrintWriter prints null strings as "null".
	    writeFormattedTimestamp(outWriter);
	    outWriter.print( " ");
	    writeSegment( outWriter, inLevel.toString() );
	    outWriter.print( " ");
	    writeSegment( outWriter, getModuleName() );
	    outWriter.print( " ");
	    // Finally write the message
	    outWriter.println(inMessage);
	}	    
    }

    private void doLogException( Throwable inThrowable ) {
	// The stack trace is written under its own lock acquisition, after the message's lock has been
	// released.
	synchronized( getFeedbackChannelLock() ) {

	    // Exceptions are ALWAYS logged to SystemError
	    PrintWriter outWriter = getErrorWriter();

	    // Write the timestamp...
	    writeFormattedTimestamp( outWriter );

	    // Stack trace is indented
	    outWriter.print( "    ");

	    // Write the stack trace...
	    inThrowable.printStackTrace(outWriter);
	}
    }

    public void log( SeverityLevel inLevel, String inMessage ) {
	log(inLevel, inMessage, null );
    }

    public void log( SeverityLevel inLevel, String inMessage, Throwable inT ) {
	// Only log if the given DebugLevel is turned on
	if ( isLogEnabled( inLevel, null )  ) {
	    doLog( inLevel, inMessage, inT );
	}	
    }

    /**
     * Nothing is deferred: the immediate variants take the same path as log.
     */
    public void logImmediate( SeverityLevel inLevel, Module inModule, String inMessage ) {
	log( inLevel, inModule, inMessage, null );
    }

    public void logImmediate( SeverityLevel inLevel, Module inModule, String inMessage, Throwable inT ) {
	log( inLevel, inModule, inMessage, inT );
    }

    public void error( Throwable inT ) {
	log( SeverityLevel.ERROR, null, inT );
    }

    public void error( String inMessage ) {
	log( SeverityLevel.ERROR, inMessage, null );
    }

    public void error( String inMessage, Throwable inT ) {
 	log( SeverityLevel.ERROR, inMessage, inT );
    }

    public void warn( String inMessage ) {
	log( SeverityLevel.WARN, inMessage, null );
    }

    public void warn( String inMessage, Throwable inT ) {
	log( SeverityLevel.WARN, inMessage, inT );
    }

    public void info( String inMessage ) {
	log( SeverityLevel.INFO, inMessage, null );
    }

    public void info( String inMessage, Throwable inT ) {
	log( SeverityLevel.INFO, inMessage, inT );
    }

    public void verbose( Throwable inT ) {
	log( SeverityLevel.VERBOSE, null, inT );
    }

    public void verbose( String inMessage ) {
	log( SeverityLevel.VERBOSE, inMessage, null );
    }

    public void verbose( String inMessage, Throwable inT ) {
	log( SeverityLevel.VERBOSE, inMessage, inT );
    }

    public void trace( String inMessage ) {
	// Passes a null module explicitly so that the four-argument overload is chosen rather than the
	// three-argument one.
	log( SeverityLevel.TRACE, null, inMessage, null );
    }

    public void trace( Module inModule, String inMessage ) {
	log( SeverityLevel.TRACE, inModule, inMessage, null );
    }

    public void trace( Module inModule, String inMessage, Throwable inT ) {
	log( SeverityLevel.TRACE, inModule, inMessage, inT );
    }

    public void debug( Throwable inT ) {
	log( SeverityLevel.DEBUG, null, inT );
    }

    public void debug( String inMessage ) {
	log( SeverityLevel.DEBUG, inMessage, null );
    }

    public void debug( String inMessage, Throwable inT ) {
	log( SeverityLevel.DEBUG, inMessage, inT );
    }

    /**
     * Ignored, because this channel has no external configuration to load.
     */
    public void setConfigPath( String inPath ) {
    }

    /**
       Sets the root to use verbose message
   
       This method has no effect when using default logging
    */
    public void setRootVerbose () {
    }

    /**
     * Ignored, like setConfigPath.
     */
    public void setConfigURL( URL inURL ) {
    }

    public void error( Module inModule, String inMessage ) {
	log( SeverityLevel.ERROR, inModule, inMessage, null );
    }

    public void error( Module inModule, String inMessage, Throwable inT ) {
	log( SeverityLevel.ERROR, inModule, inMessage, inT );
    }

    public void warn( Module inModule, String inMessage ) {
	log( SeverityLevel.WARN, inModule, inMessage, null );
    }

    public void warn( Module inModule, String inMessage, Throwable inT ) {
	log( SeverityLevel.WARN, inModule, inMessage, inT );
    }

    public void info( Module inModule, String inMessage ) {
	log( SeverityLevel.INFO, inModule, inMessage, null );
    }

    public void info( Module inModule, String inMessage, Throwable inT ) {
	log( SeverityLevel.INFO, inModule, inMessage, inT );
    }

    public void verbose( Module inModule, String inMessage ) {
	log( SeverityLevel.VERBOSE, inModule, inMessage, null );
    }

    public void verbose( Module inModule, String inMessage, Throwable inT ) {
	log( SeverityLevel.VERBOSE, inModule, inMessage, inT );
    }

    public void debug( Module inModule, String inMessage ) {
	log( SeverityLevel.DEBUG, inModule, inMessage, null );
    }

    public void debug( Module inModule, String inMessage, Throwable inT ) {
	log( SeverityLevel.DEBUG, inModule, inMessage, inT );
    }

    public void log( SeverityLevel inLevel, Module inModule, String inMessage ) {
	log( inLevel, inModule, inMessage, null );
    }

    public void log( SeverityLevel inLevel, Module inModule, String inMessage, Throwable inT ) {
	// The module is dropped here. Output is labelled with fModuleName, and the threshold check
	// does not depend on the module.
	log( inLevel, inMessage, inT );
    }

    public boolean isVerboseEnabled() {
	return isLogEnabled( SeverityLevel.VERBOSE, null );
    }

    public boolean isDebugEnabled() {
	return isLogEnabled( SeverityLevel.DEBUG, null );
    }

    public boolean isTraceEnabled() {
	return isLogEnabled( SeverityLevel.TRACE, null );
    }

    public boolean isErrorEnabled( Module inModule ) {
	return isLogEnabled( SeverityLevel.ERROR, inModule );
    }

    public boolean isWarningEnabled( Module inModule ) {
	return isLogEnabled( SeverityLevel.WARN, inModule );
    }

    public boolean isInfoEnabled( Module inModule ) {
	return isLogEnabled( SeverityLevel.INFO, inModule );
    }

    public boolean isVerboseEnabled( Module inModule ) {
	return isLogEnabled( SeverityLevel.VERBOSE, inModule );
    }

    public boolean isDebugEnabled( Module inModule ) {
	return isLogEnabled( SeverityLevel.DEBUG, inModule );
    }

    public boolean isTraceEnabled( Module inModule ) {
	return isLogEnabled( SeverityLevel.TRACE, inModule );
    }

    public boolean isLogEnabled( SeverityLevel inLevel, Module inModule ) {
	// A level passes when it orders at or before the current threshold, so equality counts as
	// enabled. The module argument is unused.
	if ( inLevel.compareTo( fSeverityLevel ) <= 0 ) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Effective and configured levels are the same value, because there is no hierarchy to inherit
     * from.
     */
    public SeverityLevel getEffectiveLevel( Module inModule ) {
	return fSeverityLevel;
    }

    public SeverityLevel getLevel( Module inModule ) {
	return fSeverityLevel;
    }

    public void setLevel( SeverityLevel inLevel, Module inModule ) {
	// Replaces the single channel-wide threshold whatever module is passed. The field is volatile,
	// so other threads see the new value without taking the lock.
	fSeverityLevel = inLevel;
    }

    /**
       Accessor method for the PrintWriter used by this LogChannel to append information to the standard output.
    */
    public PrintWriter getOutputWriter() {
	return fOutputWriter;
    }

    /**
       Accessor method for the PrintWriter used by this LogChannel to append information to the error log.
    */
    public PrintWriter getErrorWriter() {
	return fErrorWriter;
    }

    /**
     * Volatile because it is read and written without the channel lock.
     */
    private volatile SeverityLevel fSeverityLevel;
    /**
     * The second argument turns on auto-flush for println, so every completed message line reaches
     * the console at once.
     */
    private final PrintWriter fOutputWriter = new PrintWriter(System.out, true);
    private final PrintWriter fErrorWriter = new PrintWriter(System.err, true);
    private final DateFormat fTimeFormat = createTimeFormat();
    private String fModuleName;
    /**
     * Guards writes to both writers and use of fTimeFormat, so concurrent messages do not mix
     * within a line.
     */
    private final Object fLock = new Object();
}
