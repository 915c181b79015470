package com.dorratra.util.feedback;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * An application feedback channel that can hold its messages back. While buffering is on, each
 * message is kept in memory; turning buffering off writes the kept messages out in their order,
 * at the levels then in force, and later messages go straight to the backend. This lets a channel
 * collect the messages of a start-up until the logging configuration has been read.
 * </p>
 * 
 * <p>
 * Buffering is off until {@link #setShouldBuffer(boolean)} turns it on. Messages logged through
 * logImmediate are never held back.
 * </p>
 */
public abstract class ABufferedApplicationFeedbackChannel extends AApplicationFeedbackChannel
	{
	/**
	 * Read and written only under the channel lock, together with fBuffer.
	 */
	private boolean fShouldBuffer = false;
	
	/**
	 * Held messages in arrival order, guarded by the channel lock.
	 */
	private final List fBuffer = new ArrayList();
	
	/**
	 * Constructor for a dynamic channel: each message picks its logger from its own module.
	 * @param applicationName the <b>application</b> name.
	 */
	protected ABufferedApplicationFeedbackChannel(final String applicationName)
		{
		// A null module name makes the channel dynamic.
		this(applicationName, null);
		}
	
	/**
	 * @param applicationName the <b>application</b> name.
	 * @param moduleName name of the module. May be null.
	 */
	protected ABufferedApplicationFeedbackChannel(final String applicationName, final String moduleName)
		{
		this(applicationName, moduleName, kDefaultToSystemOut);
		}
	
	/**
	 * @param applicationName the <b>application</b> name.
	 * @param moduleName name of the module. May be null.
	 * @param defaultOutputTarget {@link #kDefaultToSystemOut} or {@link #kDefaultToSystemError}.
	 */
	protected ABufferedApplicationFeedbackChannel(final String applicationName, final String moduleName, final String defaultOutputTarget)
		{
		super(applicationName, moduleName, defaultOutputTarget);
		}
	
	/**
	 * Turns buffering on or off. Turning it off writes out every held message first.
	 * @param shouldBuffer If true, hold messages back from now on.
	 */
	public final void setShouldBuffer(final boolean shouldBuffer)
		{
		// The same lock as logbottleneck, so no message slips in between the flag change and the
		// flush.
		synchronized (getFeedbackChannelLock())
			{
			// Set before the flush. Other threads wait on the lock, so their messages come after
			// the held ones and go straight out.
			fShouldBuffer = shouldBuffer;
			
			if (!shouldBuffer)
				{
				// Index loop in arrival order, so messages are written in the order they were
				// logged.
				for (int i = 0; i < fBuffer.size(); i++)
					{
					final BufferedMessage held = (BufferedMessage) fBuffer.get(i);
					
					// The level is checked now, so a configuration read meanwhile decides what is
					// written.
					if (isLogEnabled(held.fSeverity, held.fModule))
						doLog(held.fSeverity, held.fModule, held.fMessage, held.fThrowable, false);
					}
				// Emptied only after every held message has been offered. Turning buffering off
				// when nothing is held writes nothing.
				fBuffer.clear();
				}
			}
		}
	
	/**
	 * Holds the message while buffering; otherwise writes it if its level is enabled.
	 */
	protected void logbottleneck(final SeverityLevel severity, final Module module, final String message, final Throwable t)
		{
		synchronized (getFeedbackChannelLock())
			{
			// Held messages are not level-checked now; their level is checked when they are
			// flushed.
			if (fShouldBuffer)
				fBuffer.add(new BufferedMessage(severity, module, message, t));
			else if (isLogEnabled(severity, module))
				doLog(severity, module, message, t, false);
			}
		}
	
	/**
	 * One held message.
	 */
	private static final class BufferedMessage
		{
		private final SeverityLevel fSeverity;
		private final Module fModule;
		private final String fMessage;
		private final Throwable fThrowable;
		
		BufferedMessage(final SeverityLevel severity, final Module module, final String message, final Throwable t)
			{
			fSeverity = severity;
			fModule = module;
			fMessage = message;
			fThrowable = t;
			}
		}
	}
