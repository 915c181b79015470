/*
 * Binds a fixed Module to another module feedback channel: every method forwards to fDelegate, and
 * the overloads without a Module argument supply fModule, so callers can log for one module
 * without naming it each time. It holds no state besides the two final references and adds no
 * filtering or buffering of its own.
 */
package com.dorratra.util.feedback;

public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {
	/**
	 * Package-visible, so subclasses in this package, such as the caching channel, can reach the
	 * delegate and module directly.
	 */
	final IModuleFeedbackChannel fDelegate;
	final Module fModule;

	/**
	 * Neither argument is checked: a null delegate makes each forwarded call throw
	 * NullPointerException, and a null module makes getModuleName throw it.
	 */
	public DelegatingFeedbackChannel (IModuleFeedbackChannel delegate,
			Module module) {
		fDelegate = delegate;
		fModule = module;
	}

	public void debug(String message) {
		fDelegate.debug(fModule, message);
	}

	public void debug(String message, Throwable t) {
		fDelegate.debug(fModule, message, t);
	}
	
	/**
	 * A Throwable-only call forwards with a null message, leaving the delegate to handle the
	 * missing text.
	 */
	public void debug(Throwable t) {
	  fDelegate.debug(fModule, null, t);
	}
	
	/**
	 * Overloads that take a Module pass it through unchanged and ignore fModule.
	 */
	public void debug(Module module, String message) {
		fDelegate.debug(module, message);		
	}

	public void debug(Module module, String message, Throwable t) {
		fDelegate.debug(module, message, t);
	}

	public void error(String message) {
		fDelegate.error(fModule, message);
	}

	public void error(String message, Throwable t) {
		fDelegate.error(fModule, message, t);
	}
	
	public void error(Throwable t) {
	  fDelegate.error(fModule, null, t);
	}

	public void error(Module module, String message) {
		fDelegate.error(module, message);
	}

	public void error(Module module, String message, Throwable t) {
		fDelegate.error(module, message, t);
	}

    /**
     * Reads the application name from the delegate rather than storing it, so it reflects whatever
     * the delegate reports.
     */
    public String getApplicationName() {
        return fDelegate.getApplicationName();
    }

    public SeverityLevel getEffectiveLevel(Module module) {
        return fDelegate.getEffectiveLevel(module);
    }

    public SeverityLevel getLevel(Module module) {
        return fDelegate.getLevel(module);
    }

	/**
	 * Unlike the other getters, this answers locally from fModule, without the delegate.
	 */
	public String getModuleName() {
		return fModule.getName();
	}

	public void info(String message) {
		fDelegate.info(fModule, message);
	}

	public void info(String message, Throwable t) {
		fDelegate.info(fModule, message, t);
	}

	public void info(Module module, String message) {
		fDelegate.info(module, message);
	}

	public void info(Module module, String message, Throwable t) {
		fDelegate.info(module, message, t);
	}

    /**
     * The no-argument checks test fModule; the others test the given module.
     */
    public boolean isDebugEnabled() {
        return fDelegate.isDebugEnabled(fModule);
    }

    public boolean isDebugEnabled(final Module module) {
		return fDelegate.isDebugEnabled(module);
	}
    
    public boolean isErrorEnabled(Module module) {
        return fDelegate.isErrorEnabled(module);
    }

    public boolean isInfoEnabled(Module module) {
        return fDelegate.isInfoEnabled(module);
    }

      /**
       * Forwarded directly; a subclass that overrides the per-severity checks does not change this
       * one.
       */
      public boolean isLogEnabled(final SeverityLevel severity, final Module module) {
        return fDelegate.isLogEnabled(severity, module);
    }

    public boolean isTraceEnabled() {
        return fDelegate.isTraceEnabled(fModule);
    }

    public boolean isTraceEnabled(Module module) {
        return fDelegate.isTraceEnabled(module);
    }

    public boolean isVerboseEnabled() {
        return fDelegate.isVerboseEnabled(fModule);
    }
    
    public boolean isVerboseEnabled(final Module module) {
        return fDelegate.isVerboseEnabled(module);
    }

    public boolean isWarningEnabled(final Module module) {
        return fDelegate.isWarningEnabled(module);
    }
    
    /**
     * Severity-based logging binds fModule the same way; logImmediate below exists only in forms
     * that take a module.
     */
    public void log(SeverityLevel severity, String message) {
        fDelegate.log(severity, fModule, message);
    }

    public void log(SeverityLevel severity, String message, Throwable t) {
        fDelegate.log(severity, fModule, message, t);
    }
    
    public void log(final SeverityLevel severity, final Module module, final String msg) {
        fDelegate.log(severity, module, msg);
    }
    
    public void log(final SeverityLevel severity, final Module module, final String msg, final Throwable t) {
        fDelegate.log(severity, module, msg, t);
    }
    
    /**
     * Passes the immediate request on; whether it skips any queue is up to the delegate.
     */
    public void logImmediate(final SeverityLevel severity, final Module module, final String msg) {
        fDelegate.logImmediate(severity, module, msg);
    }
    
    public void logImmediate(final SeverityLevel severity, final Module module, final String msg, final Throwable t) {
        fDelegate.logImmediate(severity, module, msg, t);
    }
    
    /**
     * Level changes go to the delegate, so any other channel sharing that delegate sees them too.
     */
    public void setLevel(final SeverityLevel level, final Module module) {
        fDelegate.setLevel(level, module);
    }

    public void trace(String message) {
        fDelegate.trace(fModule, message);
    }

    public void trace(Module module, String message) {
        fDelegate.trace(module, message);
    }

    public void trace(Module module, String message, Throwable t) {
        fDelegate.trace(module, message, t);
    }
    
    public void verbose(String message) {
        fDelegate.verbose(fModule, message);
    }
    
    public void verbose(String message, Throwable t) {
        fDelegate.verbose(fModule, message, t);
    }
    
    /**
     * Same null-message form as debug(Throwable).
     */
    public void verbose(Throwable t) {
      fDelegate.verbose(fModule, null, t);
    }

    public void verbose(Module module, String message) {
        fDelegate.verbose(module, message);
    }
    
    public void verbose(Module module, String message, Throwable t) {
        fDelegate.verbose(module, message, t);
    }

    /**
     * Warnings have no Throwable-only overload, unlike debug, error and verbose.
     */
    public void warn(String message) {
        fDelegate.warn(fModule, message);
    }

    public void warn(String message, Throwable t) {
        fDelegate.warn(fModule, message, t);
    }

    public void warn(Module module, String message) {
        fDelegate.warn(module, message);
    }

    public void warn(Module module, String message, Throwable t) {
        fDelegate.warn(module, message, t);
    }

}
