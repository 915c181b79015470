package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.backend.NativeFeedbackBackend;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.IResource;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;

/*
 * Feedback channel that can queue log records and write them to the native
 * backend from a heartbeat.
 */
public class AsynchFeedbackChannel extends ABufferedApplicationFeedbackChannel implements IAsynchFeedbackChannel {

	/**
	 * Constructs an AsynchFeedbackChannel for an application or module whose
	 * name is "applicationName".
	 *
	 * @param applicationName the name of the application
	 */
	public AsynchFeedbackChannel(String applicationName) {
		super(applicationName);
	}

	
	/**
	 * Constructs an AsynchFeedbackChannel for an application or module whose
	 * name is "applicationName", with the given default output target.
	 */
	public AsynchFeedbackChannel(String applicationName, String defaultOutputTarget) {
		super(applicationName, null, defaultOutputTarget);
		fAsyncLoggingBehavior = null;
	}
	
	
	/**
	 * Sets the configuration for this AsynchFeedbackChannel. This implementation
	 * assumes that the backend is configurable via WilyUtil/Log4j.
	 * 
	 * The given ConfigurationWatcher polls the configuration resource for
	 * updates and notifies the registered listener.
	 */
	public final void setConfiguration(ConfigurationWatcher watcher, IResource configurationResource) {
    // the class WilyLog4JConfigureAndWatchHelper is log4j-specific
    listener = new WilyLog4JConfigureAndWatchHelper(configurationResource);
		watcher.addConfigurationListener(listener);
	}


	public final void setConfiguration(ConfigurationWatcher watcher, IResource configurationResource, IConfigurationListener listener) {
		watcher.addConfigurationListener(listener);
	}


	/*
	 * Add this logger to the given IntervalTimer. After the delay, the
	 * state of the async logging will change from non-async to async. Implementors
	 * of this class will have to take this into account.
	 */
	public void addAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat) {
		// The heartbeat must not be null; the rest of the method runs only if this
		// assertion does not throw.
		Assertion.wilyAssert(heartbeat != null);
		
	    long loggingDelayInMillis = 0l;
	    try {
	        // An unset property leaves the delay at 0, which means no startup delay. A non-numeric
	        // value is reported and the delay stays 0.
	        String delayString = System.getProperty(kDelayLoggingKey);
	        if (delayString != null) loggingDelayInMillis = Long.parseLong(delayString);
	    } catch (NumberFormatException e) {
	        warn("Invalid numeric value for property " + kDelayLoggingKey + ", ignoring");
	    }
	    catch (Exception e) {
	    	error ("setLoggingHeartbeat", e);
	    }
	    
	    String disableAsyncLoggingStr = null;
	    try {
	    	disableAsyncLoggingStr = System.getProperty(kDisableAsyncLoggingKey);
	    } catch (RuntimeException re) {
	    	error("setLoggingHeartbeat", re);
	    }
	    // Boolean.valueOf is true only for "true" in any case, so an unset or unparsable property
	    // leaves async logging on.
	    boolean shouldLogAsync = !Boolean.valueOf(disableAsyncLoggingStr).booleanValue();
	    
	    // The behavior is built outside the lock; if another call has already installed one, this
	    // instance is simply dropped.
	    AsyncLoggingBehavior loggingBehavior = new AsyncLoggingBehavior();
	    
	    // The static behavior is shared by every instance, so only the first successful call
	    // installs it; later calls warn and return without touching the heartbeat.
	    synchronized(getFeedbackChannelLock()) {
	        if (sAsyncLoggingBehavior != null) {
	            warn("Async Logging Behavior already set.");
	            return;
	        }
	        // The disable flag is recorded even when async logging is off, so doLog keeps writing
	        // straight to the backend.
	        sShouldLogAsync = shouldLogAsync;
	        if (!sShouldLogAsync) {
	            debug("Async Logging Disabled");
	            return;
	        }
	        sAsyncLoggingBehavior = loggingBehavior;
	    }
	    
	    // This must be set before doAddAsyncLoggingToHeartbeat runs, because that method reads
	    // this field rather than its argument.
	    fAsyncLoggingHeartbeat = heartbeat;
	    
	    
	    // With a positive delay, a one-shot behavior adds the real logging behavior once the delay
	    // expires. Until then, buffering stays as it was.
	    if (loggingDelayInMillis <= 0) {
		    doAddAsyncLoggingToHeartbeat(heartbeat);
				setShouldBuffer(false);
	    }
	    else {
	        SimpleDelayBehavior behavior = new SimpleDelayBehavior(this, heartbeat);
	        heartbeat.addBehavior(behavior, "Async Logging Delay", true, loggingDelayInMillis, false, 1);
	    }
   }

    /**
     * Actually adds the async logging logic to the heartbeat. Called if no
     * startup logging delay is requested, OR when the startup delay expires.
     * @param heartbeat
     */
    private void doAddAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat)
    {
        // This uses the field fAsyncLoggingHeartbeat, not the parameter. It polls the queue every
        // kLoggingIntervalInMillis, which is 1000 ms.
        fAsyncLoggingBehavior = fAsyncLoggingHeartbeat.addBehavior(sAsyncLoggingBehavior, "Async Logging", true, kLoggingIntervalInMillis, false);
    }
	
	


	/**
	 * This only detaches this instance's heartbeat registration. The static queue behavior stays
	 * installed, so doLog keeps queueing into it.
	 */
	public void removeAsyncLoggingFromHeartbeat() {
		try {
			// Any failure other than ThreadDeath is swallowed, so shutdown never fails here.
			if (fAsyncLoggingHeartbeat != null) fAsyncLoggingHeartbeat.removeBehavior(fAsyncLoggingBehavior);
		}
		catch (ThreadDeath td) {
		    throw td; // -- never catch a ThreadDeath
		} 
		catch (Throwable e) { /* -- deliberately ignored */ }
	}



	protected void doLog(SeverityLevel severity, Module module, String message, Throwable t, boolean forceImmediate) {
		// A null message is replaced by a newline, so the backend never receives null.
		if (message == null) { message = "\n"; }
		Object actualLogger = getActualLogger(module);
		
		// AsyncLoggingBehavior stays null until addAsyncLoggingToHeartbeat has set it
		if (forceImmediate || sAsyncLoggingBehavior == null || !sShouldLogAsync) {
			NativeFeedbackBackend.getNativeFeedbackBackend().log(actualLogger, severity, message, t);
		} else {
			sAsyncLoggingBehavior.log(actualLogger, severity, message, t);
		}
	}

    public static final String kDisableAsyncLoggingKey = "com.dorratra.introscope.disableAsyncLogging";

    public static final String kDelayLoggingKey = "com.dorratra.introscope.delayLoggingInMillis";

	
    /**
     * How often to check the queue for records waiting to be logged.
     */
    private static final int kLoggingIntervalInMillis = 1000;

    // This field can be changed with System property wily.AsyncLoggingClamp
    private static long floggingClamp = 50000; // 50,000 logging records is a lot

	
	/**
	 * Are we creating this logger as Asynchronous?
	 */
	private static AsyncLoggingBehavior sAsyncLoggingBehavior = null;
	/**
	 * This is static and shared across all channels; it is overwritten by each call that reaches
	 * the lock before a behavior is installed.
	 */
	private static boolean sShouldLogAsync = true;
	
	
	/**
	 * The hearbeat behavior, if we are using one.
	 */
	private IRegisteredBehavior fAsyncLoggingBehavior;
	private IntervalHeartbeat fAsyncLoggingHeartbeat;

	private IConfigurationListener listener;



	  /**
     * Immutable class to contain data about an immediate log
     */
    private static class LogInfo {
    	private Object fLogger;
		private SeverityLevel fSeverity;
		private String fMessage;
		private Throwable fThrowable;

        public static final LogInfo[] kZeroLengthArray = new LogInfo[0];
        
        public LogInfo (Object logger, SeverityLevel severity, String message, Throwable t) {
            super();
            fLogger = logger;
            fSeverity = severity;
            fMessage = message;
            fThrowable = t;
        }
        


		/**
		 * @return Returns the fLogger.
		 */
		public Object getLogger() {
			return fLogger;
		}

		
		/**
		 * @return Returns the fMessage.
		 */
		public String getMessage() {
			return fMessage;
		}

		/**
		 * @return Returns the fSeverity.
		 */
		public SeverityLevel getSeverity() {
			return fSeverity;
		}

		/**
		 * @return Returns the fThrowable.
		 */
		public Throwable getThrowable() {
			return fThrowable;
		}
	
    }


  /**
   * Behavior for the simple, one-try-after-set-interval startup delay.
   */
  private static class SimpleDelayBehavior implements ITimestampedRunnable {

      private IntervalHeartbeat fHeartbeat;
      private AsynchFeedbackChannel fParent;

      public SimpleDelayBehavior (AsynchFeedbackChannel parent, IntervalHeartbeat heartbeat)
      {
          fParent = parent;
          fHeartbeat = heartbeat;
      }


		public void ITimestampedRunnable_execute(long nowInMillis) {
            fParent.doAddAsyncLoggingToHeartbeat(fHeartbeat);
						fParent.setShouldBuffer(false);
		}
  }
   
    

    

    /**
     * Behavior for asynchronous logging. Run on an IntervalHeartbeat with the
     * time set to the number of millis between successive cleanups for the logging queue.
     * This class logs the contents of the buffer when it executes.
     */
    private static class AsyncLoggingBehavior implements ITimestampedRunnable
        {
        ArrayList fLogs = new ArrayList();
        static int loggingCount = 0;

        static {
            try {
                String loggingClamp = System.getProperty("wily.AsyncLoggingClamp");
                if (loggingClamp != null) {
                    long asyncLoggingClamp = Long.parseLong(loggingClamp);
                    if (asyncLoggingClamp > 0) {
                        AsynchFeedbackChannel.floggingClamp = asyncLoggingClamp;
                    }

                }
            } catch (Exception e) {
                // ignored, the default clamp stays in effect
            }
        }

        public void ITimestampedRunnable_execute(long nowInMillis)
        {
            LogInfo[] logs = (LogInfo[]) null;
            synchronized (fLogs) {
                // The queue is copied and cleared under the lock, so backend writes happen outside
                // it and producers are never blocked by a slow backend.
                logs = (LogInfo[]) fLogs.toArray(LogInfo.kZeroLengthArray);
                fLogs.clear();
                // Resetting the count re-opens the clamp for the next interval. After a flood,
                // logging resumes once a drain has run.
                loggingCount = 0;
            }
            // toArray never returns null, so this guard does not fire.
            if (logs == null)
                return;
            for (int i = 0; i < logs.length; i++) {
              NativeFeedbackBackend.getNativeFeedbackBackend().log (
                    logs[i].getLogger(), logs[i].getSeverity(),
                    logs[i].getMessage(), logs[i].getThrowable());
            }
        }
        
        
	  public void log(Object logger, SeverityLevel severity, String message, Throwable t) {
	  		// This assertion fires only for a null logger; its effect then depends on
	  		// Assertion's configuration.
	  		Assertion.wilyAssert(logger != null, "null logger in AsyncLoggingBehavior.log");
	        LogInfo logInfo = new LogInfo(logger, severity, message, t);
            synchronized (fLogs) {
                // Records past the clamp are silently dropped until the next drain. For example,
                // with a clamp of 50000, record 50001 and later ones are lost.
                if (loggingCount < floggingClamp) {
                    fLogs.add(logInfo);
                    loggingCount++;
                }
                // This is reached exactly once per interval. The increment below pushes
                // loggingCount past the clamp, so this equality never matches again until the
                // reset.
                if (loggingCount == floggingClamp) { // Stop logging when limit reached!!!
                    SeverityLevel sevLevel = SeverityLevel.getLevelByName("WARN");
                    String clampMessage = "Clamp value of " + floggingClamp + " has been reached. No more logging will occur";

                    Throwable throwable = new Throwable("Clamp limit reached");
                    LogInfo clampLogInfo = new LogInfo(logger, sevLevel, clampMessage, throwable);
                    fLogs.add(clampLogInfo);
                    // Increase by one to allow writing to log only once.
                    loggingCount++;
                }
            }
        }

    }



}
