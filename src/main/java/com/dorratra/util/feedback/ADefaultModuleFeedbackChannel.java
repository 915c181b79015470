package com.dorratra.util.feedback;

import com.dorratra.util.feedback.backend.NativeFeedbackBackend;
import com.dorratra.wilyassert.Assertion;

/**
 * <p>
 * Provides a ModuleFeedbackChannel onto a single logger.
 * The logger is either fixed to the channel's module, or
 * chosen per message from the message's module.
 * </p>
 * 
 * <p>
 * Also provides convenience methods for channel and logger level access and modification.
 * Included are methods for changing logger levels without changing channel levels.
 * </p>
 */
public abstract class ADefaultModuleFeedbackChannel implements IModuleFeedbackChannel
	{
	/**
	 * Eliminate the default configuration for Log4J.
	 */
	static
		{
		//Disallow any default configuration of Log4J. We always
		//want to perform loading using our own special helper up-front
		//in any tool using an application feedback channel.
		System.setProperty("com.dorratra.log4j.defaultInitOverride", Boolean.TRUE.toString());
		}
	
	/**
	 * A private empty class keeps the lock object unreachable from outside code, so no other code
	 * can synchronize on it.
	 */
	private static class Lock {}
	
	/**
	 * Each channel has its own lock; separate channels never block each other here.
	 */
	private final Lock fLock = new Lock();
	
	private String fApplicationName;
	
	/**
	 * Stays null when neither an application name nor a module name is given, so calls without a
	 * module argument then pass a null module.
	 */
	private Module fModule;
	
	/**
	 * Cached on the first getCategory call and never cleared, so renaming the application later
	 * does not change it.
	 */
	private String fCategory;

	/**
	 * Non-null means a static channel: every message uses fLogger whatever module it names.
	 */
	private String fDynamicModule;
	
	//Our Log4J category instance.
	private Object fLogger;
		
	/**
	 * Constructor. Creates a logger with the given name. For unbuffered
	 * logging only, or for buffered logging only if you know for sure there is
	 * at least one configuration block somewhere that will configure the
	 * BufferingLog4J dependency.
	 * @param applicationName the <b>application</b> name. Be very careful in
	 * choosing this. It is not meant to indicate the module, class, or method
	 * reporting the statement, since none of these are necessarily enabled to
	 * make it out of the code.
	 */
	protected ADefaultModuleFeedbackChannel(final String applicationName)
		{
		super();
		
		// The names must be set before calculateLogger, which reads them through getCategory.
		initializeChannel(applicationName, null);
		calculateLogger();
		}
	
	/**
	 * Constructor. Creates a logger with the given name. For unbuffered
	 * logging only, or for buffered logging only if you know for sure there is
	 * at least one configuration block somewhere that will configure the
	 * BufferingLog4J dependency.
	 * @param applicationName the <b>application</b> name. Be very careful in
	 * choosing this. It is not meant to indicate the module, class, or method
	 * reporting the statement, since none of these are necessarily enabled to
	 * make it out of the code.
	 * @param moduleName new module name. May be null.
	 */
	protected ADefaultModuleFeedbackChannel(final String applicationName, final String moduleName)
		{
		super();
		
		initializeChannel(applicationName, moduleName);
		calculateLogger();
		}
	
	/**
	 * Constructor for additional channels. Makes use of the previously existing application name,
	 * while providing a new module name.
	 * @param original previous channel from which we pull the application name.
	 * @param moduleName new module name. May be null.
	 */
	protected ADefaultModuleFeedbackChannel(final IModuleFeedbackChannel original, final String moduleName)
		{
		super();
		
		// The application name is copied once; later changes to the original channel do not reach
		// this one.
		initializeChannel(original.getApplicationName(), moduleName);
		calculateLogger();
		}
	
	/**
	 * Initializes this channel to the given application and module.
	 * @param applicationName application name for this channel.
	 * @param moduleName name of the module
	 */
	private void initializeChannel(final String applicationName, final String moduleName)
		{
		setApplicationName(applicationName);
		
		setModuleName(moduleName);
		}
	
	/**
	 * Sets the application name. Warning, do not change application name of existing channels.
	 * @param applicationName Name of our application.
	 */
	public void setApplicationName(final String applicationName)
		{
		// Changing this after construction has no effect on the category, module or logger already
		// computed from it.
		fApplicationName = applicationName;
		}
	
	/**
	 * Sets the module. Warning, do not change module of existing channels.
	 * @param moduleName Dynamic module of our application.
	 */
	private void setModuleName(final String moduleName)
		{
		fDynamicModule = moduleName;
		}
	
	/**
	 * Returns the effective threshold level of the logger already in use
	 * by this channel and the incoming Module.
	 * @param module Module for the message whose effective threshold level
	 * is desired.
	 * @return the appropriate effective threshold level.
	 */
	public SeverityLevel getEffectiveLevel(final Module module)
		{
		final Object actualLogger = getActualLogger(module);
		
		return (NativeFeedbackBackend.getNativeFeedbackBackend().getEffectiveLevel(actualLogger));
		}
	
	/**
	 * Returns the static threshold level of the logger already in use by this
	 * channel and the incoming Module. May be null.
	 * @param module Module for the message whose explicit threshold level is
	 * desired.
	 * @return the appropriate threshold level. This will be the same as
	 * {@link #getEffectiveLevel(Module)}, unless there is hierarchical locking.
	 * If there is hierarchical locking, you may still get NULL here.
	 */
	public SeverityLevel getLevel(final Module module)
		{
		final Object actualLogger = getActualLogger(module);
		
		return (NativeFeedbackBackend.getNativeFeedbackBackend().getLevel(actualLogger));
		}
	
	/**
	 * Sets a static threshold level for this logger.
	 * This logger will now always return this value
	 * unless it's locked. May be NULL.
	 * @param severity new static severity for the given logger.
	 * May be NULL.
	 * @param module Module for this message. Based on this
	 * and the channel's application name, the appropriate
	 * logger will be located.
	 */
	public void setLevel(final SeverityLevel severity, final Module module)
		{
		final Object actualLogger = getActualLogger(module);

		NativeFeedbackBackend.getNativeFeedbackBackend().setLevel(actualLogger, severity);
		}
	
	/**
	 * Retrieves the appropriate lock object for this channel.
	 * @return an object on which operations to lock the threading
	 * properties of the channel can be declared.
	 */
	protected final Object getFeedbackChannelLock()
		{
		return fLock;
		}
	
	/**
	 * Calculates and then stores a logger instance
	 * for this channel based on the channel, not the
	 * individual module information. In most cases, this
	 * is just the <b>category</b>.
	 * 
	 * <p>
	 * In a situation with a static logger, the logger we
	 * obtain is actually a working logger.
	 * </p>
	 * 
	 * <p>
	 * In a situation with a dynamic logger, though, this is just a placeholder
	 * category which will be used for determining
	 * the appropriate child logger that actually writes log statements.
	 * </p>
	 * 
	 * <p>
	 * A static logger is actually a dynamic logger
	 * clamped to a static module.
	 * </p>
	 */
	private void calculateLogger()
		{
		final String category = getCategory();

		Assertion.wilyAssert(fLogger == null);
		
		if (category != null)
			{
			// A static channel reports under its module name; otherwise the module is the category
			// itself.
			if (fDynamicModule != null)
				fModule = new Module(fDynamicModule);
			else
				fModule = new Module(category);
			// In both cases the logger is named by the full category; for example application "My
			// App" with module "db" gives "MyApp.db".
			fLogger = NativeFeedbackBackend.getNativeFeedbackBackend().getLoggerByName(category);
			}
		else
			{
			// With no application and no module there is no category, the shared "default" logger
			// is used, and fModule stays null.
			fLogger =  NativeFeedbackBackend.getNativeFeedbackBackend().getLoggerByName("default");
			}
		}
	
	/**
	 * Retrieves the category for this feedback channel.
	 * It is built from the application name and, if present,
	 * the module name, with all spaces removed.
	 * Logger names do NOT have to be valid Java
	 * identifiers, so feel free to include symbols
	 * indicating any properties you want.
	 * @return the category for the logger we use.
	 */
	private String getCategory()
		{
		// Examples: "My Tool" + "io" gives "MyTool.io"; "x" + "x" gives "x"; null + "io" gives
		// "io"; "x" + null gives "x".
		if (fCategory == null)
			{
			final String category = getApplicationName();
			final String module = getModuleName();

			if (module != null)
				{
				if (category != null)
					{
					if (category.equals(module))
						{
						fCategory = category;
						}
					else
						{
						fCategory = category + "." + module;
						}
					}
				else
					{
					fCategory = module;
					}
				}
			else
				{
				fCategory = category;
				}

			if (fCategory != null)
				{
				// Spaces are removed after joining, so spaces in either part disappear, for
				// example "A B"+"c d" gives "AB.cd".
				fCategory = LocalStringUtils.replace(fCategory, " ", "");
				}
			}

		return fCategory;
		}
	
	/**
	 * Retrieves and returns the actual logger to be used for a particular
	 * message on the log. A local copy is attempted in the static case,
	 * while a child logger is obtained in the dynamic case.
	 * @param module Module for the message whose actual logger is desire.
	 * @return the actual logger to use for this message.
	 */
	protected Object getActualLogger(final Module module)
		{
		Object logger = null;
		
		// In the static case, and when there is no category (default logger), the module argument is ignored entirely.
		if (getModuleName() != null || getCategory() == null)
			{
			logger = fLogger;
			}
		else
			{
			String fullname = null;
			// The dynamic case needs a non-null category and module; module "Core" under category
			// "App" gives "App.Core", while a module named exactly like the category maps to the
			// category logger itself.
			if (getCategory().equals(module.getName())) //$NON-NLS-1$
				fullname = module.getName();
			else
				fullname = getCategory() + "." + module.getName(); //$NON-NLS-1$

			logger = NativeFeedbackBackend.getNativeFeedbackBackend().getLoggerByName(fullname);
			}
		
		return logger;
		}
	
	
	
	public final String getApplicationName()
		{
		return fApplicationName;
		}
	
	public final String getModuleName()
		{
		return fDynamicModule;
		}
		
	public boolean isVerboseEnabled()
		{
		// The no-argument checks use the channel's own module, which may differ from the module a
		// caller passes to the logging methods.
		return isLogEnabled(SeverityLevel.VERBOSE, fModule);
		}
	
	public final boolean isDebugEnabled()
		{
		return isLogEnabled(SeverityLevel.DEBUG, fModule);
		}
	
	public final boolean isTraceEnabled()
		{
		return isLogEnabled(SeverityLevel.TRACE, fModule);
		}
	
	/**
	 * @return the level, if any, directly in place and associated with the given channel logger.
	 * May be NULL in the case of effective level inheritance.
	 */
	public SeverityLevel getLevel()
		{
		return NativeFeedbackBackend.getNativeFeedbackBackend().getLevel(fLogger);
		}
	
	/**
	 * Sets the threshold for messages to be written to the channel log. 
	 * @param level desired level. Log messages whose severity is lower
	 * will be discarded.
	 */
	public void setLevel(final SeverityLevel level)
		{
		NativeFeedbackBackend.getNativeFeedbackBackend().setLevel(fLogger, level);
		}
	
	/**
	 * Determines if the effective level for the channel logger
	 * is set to {@link SeverityLevel#ERROR}.
	 * @param module Module object for the log entry to verify.
	 * @return true if error logging is enabled, false otherwise.
	 */
	public final boolean isErrorEnabled(final Module module)
		{
		return isLogEnabled(SeverityLevel.ERROR, module);
		}
	
	/**
	 * Determines if the effective level for the channel logger
	 * is set to {@link SeverityLevel#WARN} or lower.
	 * @param module Module object for the log entry to verify.
	 * @return true if warning logging is enabled, false otherwise.
	 */
	public final boolean isWarningEnabled(final Module module)
		{
		return isLogEnabled(SeverityLevel.WARN, module);
		}
	
	/**
	 * Determines if the effective level for the channel logger
	 * is set to {@link SeverityLevel#INFO} or lower.
	 * @param module Module object for the log entry to verify.
	 * @return true if info logging is enabled, false otherwise.
	 */
	public final boolean isInfoEnabled(final Module module)
		{
		return isLogEnabled(SeverityLevel.INFO, module);
		}
	
	/**
	 * Determines if the effective level for the channel logger
	 * is set to {@link SeverityLevel#VERBOSE} or lower.
	 * @param module Module object for the log entry to verify.
	 * @return true if verbose logging is enabled, false otherwise.
	 */
	public final boolean isVerboseEnabled(final Module module)
		{
		return isLogEnabled(SeverityLevel.VERBOSE, module);
		}
	
	/**
	 * Determines if the effective level for the channel logger
	 * is set to {@link SeverityLevel#DEBUG} or lower.
	 * @param module Module object for the log entry to verify.
	 * @return true if debug logging is enabled, false otherwise.
	 */
	public final boolean isDebugEnabled(final Module module)
		{
		return isLogEnabled(SeverityLevel.DEBUG, module);
		}
	
	/**
	 * Determines if the effective level for the channel logger
	 * is set to {@link SeverityLevel#TRACE} or lower.
	 * @param module Module object for the log entry to verify.
	 * @return true if trace logging is enabled, false otherwise.
	 */
	public final boolean isTraceEnabled(final Module module)
		{
		return isLogEnabled(SeverityLevel.TRACE, module);
		}
	
	/**
	 * Determines if the effective level for the channel logger
	 * is set to a level equal to or lower than the incoming
	 * severity.
	 * @param severity throwaway severity indicating a level of logging for
	 * which we should test.
	 * @param module Module object for the log entry to verify.
	 * @return true if the incoming severity would result in a log,
	 * false otherwise.
	 */
	public boolean isLogEnabled(final SeverityLevel severity, final Module module)
		{
		//Is our module-specific dynamic logger enabled at this level?
		//Note that we must calculate it dynamically each time, because there might be
		//hierarchical modification of logger levels.
		Object actualLogger = getActualLogger(module);
		// The logger is looked up again on each call because levels set on parent loggers can
		// change the answer.
		return NativeFeedbackBackend.getNativeFeedbackBackend().isEnabledFor(actualLogger, severity);
		}
	
	public final void error(final String message)
		{
		log(SeverityLevel.ERROR, fModule, message);
		}
	
	public final void error(final String message, final Throwable t)
		{
		log(SeverityLevel.ERROR, fModule, message, t);
		}
	
	public final void warn(final String message)
		{
		log(SeverityLevel.WARN, fModule, message);
		}
	
	public final void warn(final String message, final Throwable t)
		{
		log(SeverityLevel.WARN, fModule, message, t);
		}
	
	public final void info(final String message)
		{
		log(SeverityLevel.INFO, fModule, message);
		}
	
	public final void info(final String message, final Throwable t)
		{
		log(SeverityLevel.INFO, fModule, message, t);
		}
	
	public final void verbose(final String message)
		{
		log(SeverityLevel.VERBOSE, fModule, message);
		}
	
	public final void verbose(final String message, final Throwable t)
		{
		log(SeverityLevel.VERBOSE, fModule, message, t);
		}
	
	public final void debug(final String message)
		{
		log(SeverityLevel.DEBUG, fModule, message);
		}
	
	public final void debug(final String message, final Throwable t)
		{
		log(SeverityLevel.DEBUG, fModule, message, t);
		}
	
	public final void log(final SeverityLevel severity, final String message)
		{
		log(severity, fModule, message);
		}
	
	public final void log(final SeverityLevel severity, final String message, final Throwable t)
		{
		log(severity, fModule, message, t);
		}
	
	/**
	 * A null message is turned into a newline in doLog, so a throwable-only entry still has text.
	 */
	public final void error(final Throwable t)
		{
		log(SeverityLevel.ERROR, fModule, null, t);
		}
	
	public final void verbose(final Throwable t)
		{
		log(SeverityLevel.VERBOSE, fModule, null, t);
		}
	
	public final void debug(final Throwable t)
		{
		log(SeverityLevel.DEBUG, fModule, null, t);
		}

	public final void error(final Module module, final String message)
		{
		log(SeverityLevel.ERROR, module, message);
		}
	
	public final void error(final Module module, final String message, final Throwable t)
		{
		log(SeverityLevel.ERROR, module, message, t);
		}
	
	public final void warn(final Module module, final String message)
		{
		log(SeverityLevel.WARN, module, message);
		}
	
	public final void warn(final Module module, final String message, final Throwable t)
		{
		log(SeverityLevel.WARN, module, message, t);
		}
	
	public final void info(final Module module, final String message)
		{
		log(SeverityLevel.INFO, module, message);
		}
	
	public final void info(final Module module, final String message, final Throwable t)
		{
		log(SeverityLevel.INFO, module, message, t);
		}
	
	public final void verbose(final Module module, final String message)
		{
		log(SeverityLevel.VERBOSE, module, message);
		}
	
	public final void verbose(final Module module, final String message, final Throwable t)
		{
		log(SeverityLevel.VERBOSE, module, message, t);
		}
	
	public final void debug(final Module module, final String message)
		{
		log(SeverityLevel.DEBUG, module, message);
		}
	
	public final void debug(final Module module, final String message, final Throwable t)
		{
		log(SeverityLevel.DEBUG, module, message, t);
		}
	
	public final void trace(final String message)
		{
		log(SeverityLevel.TRACE, fModule, message);
		}
	
	public final void trace(final Module module, final String message)
		{
		log(SeverityLevel.TRACE, module, message);
		}
	
	public final void trace(final Module module, final String message, final Throwable t)
		{
		log(SeverityLevel.TRACE, module, message, t);
		}
	
	public final void log(final SeverityLevel severity, final Module module, final String message)
		{
		// The short form just passes a null throwable through.
		log(severity, module, message, null);
		}
	
	/**
	 * A single consolidation point for all logging calls from the {@link IModuleFeedbackChannel}
	 * interface. It hands the call to
	 * {@link #logbottleneck(SeverityLevel, Module, String, Throwable)}, which subclasses
	 * (as in {@link ABufferedApplicationFeedbackChannel}, for example) may override.
	 */
	public final void log(final SeverityLevel severity, final Module module, final String message, final Throwable t)
		{
		//In the blocking logging case, we must obtain a lock here.
		//In the case of buffered logging, we do NOT obtain a lock here,
		//because it is expected that the subclass will obtain the lock itself,
		//since it can do so in a lower-cost manner than here, because it 
		//knows on an instance basis whether it is actually writing out to the repository.
		logbottleneck(severity, module, message, t);
		}
	
	/**
	 * A variation on {@link #log(SeverityLevel, Module, String)}, which forces levels in the
	 * case of buffered logging. This is useful if some log statements at a lower level must really
	 * force a flush.
	 * @param module module for this message.
	 */
	public final void logImmediate(final SeverityLevel severity, final Module module, final String message)
		{
		logImmediate(severity, module, message, null);
		}
	
	/**
	 * A variation on {@link #log(SeverityLevel, Module, String, Throwable)}, which forces levels in the
	 * case of buffered logging. This is useful if some log statements at a lower level must really
	 * force a flush.
	 * @param module module for this message.
	 */
	public final void logImmediate(final SeverityLevel severity, final Module module, final String message, final Throwable t)
		{
		// The level is checked before taking the lock, so disabled statements never contend for
		// it.
		if (isLogEnabled(severity, module))
			{
			//We always need a lock on this one, because of our forced call to doLog,
			//which is an internal routine of the subclass that actually performs
			//the logging. If the code executes, it is going to hit the backend and log
			//something, so we need to have a lock for it either way.
			synchronized (getFeedbackChannelLock())
				{
				// Passes true so that a buffering subclass writes this entry out at once.
				doLog(severity, module, message, t, true);
				}
			}
		}
	
	/**
	 * A single consolidation point for all logging calls from the {@link IModuleFeedbackChannel}
	 * interface. The default implementation takes the channel lock for every enabled statement.
	 * Subclasses may choose to implement their own interfaces which are faster,
	 * or the channel may simply be slow in the case of a blocking backend.
	 */
	protected void logbottleneck(final SeverityLevel severity, final Module module, final String message, final Throwable t)
		{
		//In the blocking logging case, we must obtain a lock here.
		//In the case of buffered logging, we do NOT obtain a lock here,
		//because it is expected that the subclass will obtain the lock itself,
		//since it can do so in a lower-cost manner than here, because it 
		//knows on an instance basis whether it is actually writing out to the repository.
		if (isLogEnabled(severity, module))
			{
			// Every enabled statement takes the channel lock here; subclasses that override this
			// method must do their own locking.
			synchronized (getFeedbackChannelLock())
				{
				// Only logImmediate passes true; ordinary logging never forces a flush.
				doLog(severity, module, message, t, false);
				}
			}
		}
	
	/**
	 * A single consolidation point for all internal logging for this class.
	 * In this implementation, we simply hand the entry to the backend
	 * logger for the given module. Subclasses overriding
	 * {@link #logbottleneck(SeverityLevel, Module, String, Throwable)} will get
	 * a lock around the entire call, so they do not need to worry about any
	 * necessary synchronization internal to the file.
	 * @param severity severity for this log message.
	 * @param module module for this log message.
	 * @param message message for this log message.
	 * @param t throwable for this log message.
	 * @param forceImmediate If true, this message must be immediately written
	 * to disk, even if for some performance-oriented subclass we have entered
	 * into a buffering mode.
	 */
	protected void doLog(final SeverityLevel severity, final Module module, String message, final Throwable t, final boolean forceImmediate)
		{
		// The backend always receives some text, so a null message becomes a single newline.
		if (message == null)
			message = "\n";
		
		final Object actualLogger = getActualLogger(module);
				
		NativeFeedbackBackend.getNativeFeedbackBackend().log(actualLogger, severity, message, t);
		}
	
	final String debug_getLog4JCategory()
		{
		return NativeFeedbackBackend.getNativeFeedbackBackend().getName(fLogger);
		}

	/**
	 * Storage for local string utility functions.
	 */
	private static class LocalStringUtils
		{
		/**
		 * Returns true for null, for "" and for whitespace-only strings.
		 */
		public static boolean isEmpty(final String string)
			{
			if (string == null) 
				return true;
			
			final int length = string.length();
	
			// Search the String early out on any non-whitespace
			for (int i = 0; i < length; i++)
				{
				if (!Character.isWhitespace(string.charAt(i)))
					return false;
				}
			
			// the String was blank!!
			return true;
			}
	
		public static String replace(final String original, final String source, final String dest)
			{
			// The capacity is only a starting size; the buffer grows if the result is longer.
			final StringBuffer buffer = new StringBuffer(original.length() + dest.length());
			int start = 0;
			int end = 0;
			
			// An empty source would match at every index without advancing start, so the original
			// is returned as it is.
			if (source.length() == 0)
				return original;
			
			// Example: replace("a b c", " ", "") gives "abc"; matches are found left to right and
			// never overlap.
			while ((end = original.indexOf(source, start)) >= 0)
				{
				buffer.append(original.substring(start, end));
				buffer.append(dest);
				start = end + source.length();
				}
			// The text after the last match, or the whole string when there was no match, is
			// appended here.
			buffer.append(original.substring(start));
			
			return buffer.toString();
			}
		}
	}
