/*
 * Passes IModuleFeedbackChannel calls to a delegate but stops logging once a counter reaches a
 * limit, so a repeating failure cannot flood the log. Every logging call, of any severity, first
 * goes through checkMax, which draws the next value from the counter. Calls below the limit are
 * forwarded, the call that hits it is replaced by one limit error and the doOnMaxError hook, and
 * later calls are dropped. Enabled-checks, level methods and name getters bypass the counter.
 * Logging resumes only after signalSuccessCondition sees that the limit was reached and resets the
 * counter.
 */
package com.dorratra.util.feedback;

import com.dorratra.util.adt.IGuaranteedCounter;

/**
 * This class wraps <code>IModuleFeedbackChannel</code> and maintains a counter.
 * The counter increments every time a log method is invoked.  
 * The purpose is to prevent a loop of failures that will flood a log file.
 * Note!  Once the claimed error was resolved, the caller must invoke {@link #signalSuccessCondition} so the
 * critical information will be logged again.
 * 
 *
 */
public abstract class SafeFeedbackWrapper implements IModuleFeedbackChannel
    {
    /**
     * The counter value at which logging stops; it is compared with values from both next() and
     * peek().
     */
    private final int kMaxReportedErrors;

    // counts log calls since the last success condition
    private final IGuaranteedCounter fCounter;

    /**
     * Receives the forwarded calls as well as the limit and resume messages.
     */
    private final IModuleFeedbackChannel fDelegate;

    /**
     * Arguments are stored without checks; if one counter is given to several wrappers, all their
     * logging calls draw from it.
     */
    public SafeFeedbackWrapper( IModuleFeedbackChannel delegate, IGuaranteedCounter counter, int maxErrors )
    {
        fDelegate = delegate;
        fCounter = counter;
        kMaxReportedErrors = maxErrors;
    }

    /**
     * Checks do not call checkMax, so asking whether a level is enabled never uses up the limit,
     * and the checks still report the delegate's answer after logging has been shut off.
     */
    public boolean isVerboseEnabled()
        {
        return fDelegate.isVerboseEnabled();
    }

    public boolean isDebugEnabled()
        {
        return fDelegate.isDebugEnabled();
    }

    public boolean isTraceEnabled()
        {
        return fDelegate.isTraceEnabled();
    }

    public boolean isErrorEnabled( Module module )
        {
        return fDelegate.isErrorEnabled( module );
        }

    public boolean isWarningEnabled( Module module )
        {
        return fDelegate.isWarningEnabled( module );
        }

    public boolean isInfoEnabled( Module module )
        {
        return fDelegate.isInfoEnabled( module );
        }

    public boolean isVerboseEnabled( Module module )
        {
        return fDelegate.isVerboseEnabled( module );
        }

    public boolean isDebugEnabled( Module module )
        {
        return fDelegate.isDebugEnabled( module );
        }

    public boolean isTraceEnabled( Module module )
        {
        return fDelegate.isTraceEnabled( module );
        }

    public boolean isLogEnabled( SeverityLevel severity, Module module )
        {
        return fDelegate.isLogEnabled( severity, module );
        }

    /**
     * Each logging method runs checkMax first, so even a call the delegate would filter out by
     * level still counts toward the limit.
     */
    public void error( String message )
        {
        if ( checkMax() ) {
            fDelegate.error( message );
        }
        }

    public void error( String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.error( message, t );
        }
        }

    public void warn( String message )
        {
        if ( checkMax() ) {
            fDelegate.warn( message );
        }
        }

    public void warn( String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.warn( message, t );
        }
        }

    public void info( String message )
        {
        if ( checkMax() ) {
            fDelegate.info( message );
        }
        }

    public void info( String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.info( message, t );
        }
        }

    public void verbose( String message )
        {
        if ( checkMax() ) {
            fDelegate.verbose( message );
        }
        }

    public void verbose( String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.verbose( message, t );
        }
        }

    public void debug( String message )
        {
        if ( checkMax() ) {
            fDelegate.debug( message );
        }
        }

    public void trace( String message )
        {
        if ( checkMax() ) {
            fDelegate.trace( message );
        }
        }

    public void debug( String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.debug( message, t );
        }
        }

    public void log( SeverityLevel severity, String message )
        {
        if ( checkMax() ) {
            fDelegate.log( severity, message );
        }
        }

    public void log( SeverityLevel severity, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.log( severity, message, t );
        }
        }

    /**
     * Unlike ModuleFeedbackChannelWrapper, the Throwable-only forms go to the delegate's own
     * Throwable form, so the delegate decides the message text.
     */
    public void error( Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.error( t );
        }
        }

    public void verbose( Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.verbose( t );
        }
        }

    public void debug( Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.debug( t );
        }
        }

    public void error( Module module, String message )
        {
        if ( checkMax() ) {
            fDelegate.error( module, message );
        }
        }

    public void error( Module module, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.error( module, message, t );
        }
        }

    public void warn( Module module, String message )
        {
        if ( checkMax() ) {
            fDelegate.warn( module, message );
        }
        }

    public void warn( Module module, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.warn( module, message, t );
        }
        }

    public void info( Module module, String message )
        {
        if ( checkMax() ) {
            fDelegate.info( module, message );
        }
        }

    public void info( Module module, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.info( module, message, t );
        }
        }

    public void verbose( Module module, String message )
        {
        if ( checkMax() ) {
            fDelegate.verbose( module, message );
        }
        }

    public void verbose( Module module, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.verbose( module, message, t );
        }
        }

    public void debug( Module module, String message )
        {
        if ( checkMax() ) {
            fDelegate.debug( module, message );
        }
        }

    public void debug( Module module, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.debug( module, message, t );
        }
        }

    public void trace( Module module, String message )
        {
        if ( checkMax() ) {
            fDelegate.trace( module, message );
        }
        }

    public void trace( Module module, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.trace( module, message, t );
        }
        }

    public void log( SeverityLevel severity, Module module, String message )
        {
        if ( checkMax() ) {
            fDelegate.log( severity, module, message );
        }
        }

    public void log( SeverityLevel severity, Module module, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.log( severity, module, message, t );
        }
        }

    public void logImmediate( SeverityLevel severity, Module module, String message )
        {
        if ( checkMax() ) {
            fDelegate.logImmediate( severity, module, message );
        }
        }

    public void logImmediate( SeverityLevel severity, Module module, String message, Throwable t )
        {
        if ( checkMax() ) {
            fDelegate.logImmediate( severity, module, message, t );
        }
        }

    /**
     * Level and name methods pass straight through and leave the counter alone.
     */
    public void setLevel( SeverityLevel level, Module module )
        {
        fDelegate.setLevel( level, module );
        }

    public SeverityLevel getLevel( Module module )
        {
        return fDelegate.getLevel( module );
        }

    public SeverityLevel getEffectiveLevel( Module module )
        {
        return fDelegate.getEffectiveLevel( module );
        }

    public String getApplicationName()
        {
        return fDelegate.getApplicationName();
        }

    public String getModuleName()
        {
        return fDelegate.getModuleName();
        }

    /**
     * Call this once the failure has cleared. Below the limit it does nothing, so earlier calls
     * keep counting toward it: with a limit of 3 and a counter at 2, peek() is below 3 and nothing
     * is logged or reset.
     */
    public void signalSuccessCondition( Module module, String message )
        {
        // resume logging only if it was shut off by the limit
        if ( fCounter.peek() >= kMaxReportedErrors ) {
            // The resume notice goes straight to the delegate, so it is written even though
            // checkMax would drop it, and it does not draw from the counter.
            fDelegate.info( module, "A success condition occurred, log can resume: " + message );
            // Resetting is what lets checkMax forward calls again; without it every later call
            // stays above the limit.
            fCounter.reset();
        }
        }

    /**
     * Draws one value per logging call and decides from it. If next() returns 1, 2, 3, 4 in turn
     * and the limit is 3, calls one and two are forwarded, call three is swallowed and replaced by
     * the limit error plus doOnMaxError(3), and calls from four onward are dropped.
     */
    private boolean checkMax()
        {
        int counter = fCounter.next();
        // Above the limit the call is dropped silently, because the limit message was written when
        // the counter equalled it.
        if ( counter > kMaxReportedErrors ) {
            // do nothing, log shut-off occurred upstream
            return false;
        }

        // Only the call whose value equals the limit writes the notice and runs the hook, and its
        // own message is not forwarded.
        if ( counter == kMaxReportedErrors ) {
            // This error is sent directly to the delegate, so it is neither counted nor blocked.
            fDelegate.error(
                    new StringBuffer( "Reached the limit of " ).append( kMaxReportedErrors ).append( " for reporting." ).append(
                            " Additional log will not be logged until " ).append( "a success condition will not occur" ).toString() );
            // Runs after the limit error is written and receives the configured limit.
            doOnMaxError( kMaxReportedErrors );
            return false;
        }

        return true;
    }

    /**
     * Hook for subclasses, called from checkMax on the call whose counter value equals the limit.
     */
    public abstract void doOnMaxError( int maxErrors );
    }
