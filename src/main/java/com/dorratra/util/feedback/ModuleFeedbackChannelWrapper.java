/*
 * Forwards every IModuleFeedbackChannel call to one wrapped channel, filling in a fixed Module
 * wherever the caller gives none. Logging and check methods that already take a Module pass it
 * through unchanged, so the fixed Module applies only to the module-less forms. Level setting and
 * lookup, and the application name, also go straight to the wrapped channel; only getModuleName
 * answers from this wrapper. The wrapper holds no state beyond the two references set at
 * construction.
 */
package com.dorratra.util.feedback;

import com.dorratra.wilyassert.Assertion;

/**
 * <code>ModuleFeedbackChannelWrapper</code> is a wrapper for {@link com.dorratra.util.feedback.IModuleFeedbackChannel} which is
 * used as a convenience class to modules control over loggers.
 * <p>
 * <code>ModuleFeedbackChannelWrapper</code> will take the given IModuleFeedbackChannel and pass all the logging methods
 * parameters to it. Logging methods without a <code>Module</code> parameter are passed on with a fixed
 * Module.
 * <p>
 * Example:<BR>
 * <BR>
 * SimpleModuleFeedbackChannel feedback = new SimpleModuleFeedbackChannel( "test module feedback lo4j (name of the wrapped
 * feedback" ); // Create a wrapper around that feedback ModuleFeedbackChannelWrapper wrappedFeedback = new
 * ModuleFeedbackChannelWrapper( feedback, Module.kAction );<BR>
 * <BR>
 * // Doing: wrappedFeedback.info("hello"); Is similar to: feedback.info(Module.kAction,"hello");
 * 
 * 
 */
public class ModuleFeedbackChannelWrapper implements IModuleFeedbackChannel
    {
    /**
     * Receives every call; it is set once and never replaced.
     */
    private final IModuleFeedbackChannel fWrappedFeedbackChannel;

    // The fixed Module
    private final Module fModule;

    /**
     * Both references are checked with Assertion.wilyAssert before they are stored; nothing else
     * in the class tests them for null.
     */
    public ModuleFeedbackChannelWrapper( IModuleFeedbackChannel feedback, Module module )
    {
        Assertion.wilyAssert( feedback != null );
        Assertion.wilyAssert( module != null );
        fWrappedFeedbackChannel = feedback;
        fModule = module;
    }

    /**
     * Module-less calls like this one go to the wrapped channel's Module form with fModule, so
     * debug("x") here is the same as the wrapped channel's debug(fModule, "x").
     */
    public void debug( String message )
        {
        fWrappedFeedbackChannel.debug( fModule, message );
    }

    public void debug( String message, Throwable t )
        {
        fWrappedFeedbackChannel.debug( fModule, message, t );
        }

    /**
     * The Throwable's own message becomes the log message and the Throwable is passed along too; a
     * null t throws NullPointerException here, and a Throwable whose getMessage returns null sends
     * a null message.
     */
    public void debug( Throwable t )
        {
        fWrappedFeedbackChannel.debug( fModule, t.getMessage(), t );
    }

    /**
     * A Module given by the caller wins over fModule, and the wrapper does not check it for null.
     */
    public void debug( Module module, String message )
        {
        fWrappedFeedbackChannel.debug( module, message );
        }

    public void debug( Module module, String message, Throwable t )
        {
        fWrappedFeedbackChannel.debug( module, message, t );
        }

    public void error( String message )
        {
        fWrappedFeedbackChannel.error( fModule, message );
        }

    public void error( String message, Throwable t )
        {
        fWrappedFeedbackChannel.error( fModule, message, t );
        }

    /**
     * Same message rule as debug(Throwable): t.getMessage() is the text, and t must not be null.
     */
    public void error( Throwable t )
        {
        fWrappedFeedbackChannel.error( fModule, t.getMessage(), t );
    }

    public void error( Module module, String message )
        {
        fWrappedFeedbackChannel.error( module, message );
        }

    public void error( Module module, String message, Throwable t )
        {
        fWrappedFeedbackChannel.error( module, message, t );
    }

    /**
     * Answered by the wrapped channel, unlike getModuleName below.
     */
    public String getApplicationName()
        {
        return fWrappedFeedbackChannel.getApplicationName();
        }

    /**
     * Level lookups take an explicit Module and are not bound to fModule.
     */
    public SeverityLevel getEffectiveLevel( Module module )
        {
        return fWrappedFeedbackChannel.getEffectiveLevel( module );
        }

    public SeverityLevel getLevel( Module module )
        {
        return fWrappedFeedbackChannel.getLevel( module );
    }

    /**
     * Returns the fixed Module's name rather than the wrapped channel's getModuleName, so two
     * wrappers over one channel report different names.
     */
    public String getModuleName()
    {
        return fModule.getName();
    }

    public void info( String message )
        {
        fWrappedFeedbackChannel.info( fModule, message );
        }

    public void info( String message, Throwable t )
        {
        fWrappedFeedbackChannel.info( fModule, message, t );
        }

    public void info( Module module, String message )
        {
        fWrappedFeedbackChannel.info( module, message );
        }

    public void info( Module module, String message, Throwable t )
        {
        fWrappedFeedbackChannel.info( module, message, t );
    }

    /**
     * The no-argument checks ask the wrapped channel about fModule instead of calling its own
     * no-argument check, so the answer is for this wrapper's module.
     */
    public boolean isDebugEnabled()
        {
        return fWrappedFeedbackChannel.isDebugEnabled( fModule );
        }

    public boolean isDebugEnabled( Module module )
        {
        return fWrappedFeedbackChannel.isDebugEnabled( module );
        }

    /**
     * The interface has no module-less error, warning or info check, so these only pass the given
     * Module on.
     */
    public boolean isErrorEnabled( Module module )
        {
        return fWrappedFeedbackChannel.isErrorEnabled( module );
        }

    public boolean isInfoEnabled( Module module )
        {
        return fWrappedFeedbackChannel.isInfoEnabled( module );
        }

    public boolean isLogEnabled( SeverityLevel severity, Module module )
        {
        return fWrappedFeedbackChannel.isLogEnabled( severity, module );
    }

    public boolean isTraceEnabled()
        {
        return fWrappedFeedbackChannel.isTraceEnabled( fModule );
        }

    public boolean isTraceEnabled( Module module )
        {
        return fWrappedFeedbackChannel.isTraceEnabled( module );
        }

    public boolean isVerboseEnabled()
        {
        return fWrappedFeedbackChannel.isVerboseEnabled( fModule );
        }

    public boolean isVerboseEnabled( Module module )
        {
        return fWrappedFeedbackChannel.isVerboseEnabled( module );
        }

    public boolean isWarningEnabled( Module module )
        {
        return fWrappedFeedbackChannel.isWarningEnabled( module );
    }

    /**
     * The severity and message go with fModule to the Module form of log.
     */
    public void log( SeverityLevel severity, String message )
        {
        fWrappedFeedbackChannel.log( severity, fModule, message );
        }

    public void log( SeverityLevel severity, String message, Throwable t )
        {
        fWrappedFeedbackChannel.log( severity, fModule, message, t );
        }

    public void log( SeverityLevel severity, Module module, String message )
        {
        fWrappedFeedbackChannel.log( severity, module, message );
        }

    public void log( SeverityLevel severity, Module module, String message, Throwable t )
        {
        fWrappedFeedbackChannel.log( severity, module, message, t );
    }

    /**
     * logImmediate exists only with a Module, so there is nothing to fill in, and both forms pass
     * straight through.
     */
    public void logImmediate( SeverityLevel severity, Module module, String message )
        {
        fWrappedFeedbackChannel.logImmediate( severity, module, message );
        }

    public void logImmediate( SeverityLevel severity, Module module, String message, Throwable t )
        {
        fWrappedFeedbackChannel.logImmediate( severity, module, message, t );
        }

    /**
     * The level is handed to the wrapped channel; this wrapper keeps no level of its own, so later
     * lookups see whatever the wrapped channel reports.
     */
    public void setLevel( SeverityLevel level, Module module )
        {
        fWrappedFeedbackChannel.setLevel( level, module );
    }

    /**
     * The interface has no trace(String, Throwable), so this is the only module-less trace form.
     */
    public void trace( String message )
        {
        fWrappedFeedbackChannel.trace( fModule, message );
    }

    public void trace( Module module, String message )
        {
        fWrappedFeedbackChannel.trace( module, message );
        }

    public void trace( Module module, String message, Throwable t )
        {
        fWrappedFeedbackChannel.trace( module, message, t );
    }

    public void verbose( String message )
        {
        fWrappedFeedbackChannel.verbose( fModule, message );
        }

    public void verbose( String message, Throwable t )
        {
        fWrappedFeedbackChannel.verbose( fModule, message, t );
        }

    /**
     * Same message rule as debug(Throwable).
     */
    public void verbose( Throwable t )
        {
        fWrappedFeedbackChannel.verbose( fModule, t.getMessage(), t );
    }

    public void verbose( Module module, String message )
        {
        fWrappedFeedbackChannel.verbose( module, message );
        }

    public void verbose( Module module, String message, Throwable t )
        {
        fWrappedFeedbackChannel.verbose( module, message, t );
    }

    /**
     * warn has no Throwable-only form in the interface; both module-less forms use fModule.
     */
    public void warn( String message )
        {
        fWrappedFeedbackChannel.warn( fModule, message );
        }

    public void warn( String message, Throwable t )
        {
        fWrappedFeedbackChannel.warn( fModule, message, t );
        }

    public void warn( Module module, String message )
        {
        fWrappedFeedbackChannel.warn( module, message );
        }

    public void warn( Module module, String message, Throwable t )
        {
        fWrappedFeedbackChannel.warn( module, message, t );
        }
    }
