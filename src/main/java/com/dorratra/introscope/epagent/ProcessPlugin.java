package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorder;
import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.introscope.epagent.api.TimestampDataRecorder;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A plugin to run any external process.
 */
class ProcessPlugin extends EPAPlugin
{
	// listOfPluginThreads contains weak reference objects for the threads of the
	// ProcessPlugins
	public static final List listOfPluginThreads = Collections.synchronizedList(new ArrayList(11));
	
	// actual value for metricNotReportedAction
	private static final int ACTION_SAME = 0;

	/**
	 * These values are indices into metricNotReportedActionValue, so the two must stay in the same
	 * order.
	 */
	private static final int ACTION_ZERO = 1;

	private static final int ACTION_STOP = 2;

	// valid values for metricNotReportedAction
	private static final String[] metricNotReportedActionValue = new String[] { "same", "zero", "stop" };
	
	/**
	 * Looked up by reflection so the class still loads on runtimes without
	 * Runtime.addShutdownHook. Any failure simply leaves no hook.
	 */
	static
	{
		// register a shutdown hook via reflection, if the runtime supports it
		try
		{
			Class[] paramTypes = new Class[] { Thread.class };
			
			Method addShutdownHookMethod = Runtime.class.getMethod("addShutdownHook", paramTypes);
			
			Object[] args = new Object[] { new Thread()
			{
				public void run()
				{
					synchronized (threadCountLock)
					{
						// Set under the lock so doRunPlugin refuses to register new threads once
						// shutdown has begun.
						beingShutdown = true;
						
						Iterator iter = listOfPluginThreads.iterator();
						
						while (iter.hasNext())
						{
							WeakReference weakReference = (WeakReference) iter.next();
							
							Thread thread = (Thread) weakReference.get();
							
							if (thread != null)
							{
								// Interrupting a plugin thread makes its loop exit and its finally
								// block destroy the external process.
								thread.interrupt();
							}
						}
						
						if (threadCount > 0)
						{
							try
							{
								// Waits up to 90 s for the last plugin thread to call notify(),
								// then lets the VM continue regardless.
								threadCountLock.wait(90000L);
							}
							catch (Throwable t)
							{
								// do nothing... let VM continue
							}
						}
					}
				}
			} };
			
			addShutdownHookMethod.invoke(Runtime.getRuntime(), args);
		}
		catch (NoSuchMethodException nsme)
		{
			// no shutdown hook support, none is registered
		}
		catch (Exception e)
		{
			// do nothing
		}
	}
	
	/**
	 * These statics are declared after the static block, but the hook only reads them when it runs
	 * at shutdown, by which time they are initialized.
	 */
	private static Object threadCountLock = new Object();

	private static int threadCount = 0;

	private static boolean beingShutdown = false;
	
	private String fCommand;

	private String[] fCommandArray;

	private Process fProcess;

	private BufferedReader inBuffer, errReader;

	// metricNotReportedAction keeps track of what to do if a results line
	// doesn't contain a
	// metric that was recorded in a previous line of results. Possible values:
	// "same", "zero", "stop".
	// Default is "same" (leave it the same as the last recorded value).
	private int metricNotReportedAction = ACTION_SAME;

	// maps for data recorders: one that is current recorders, and one that has
	// previous recorders.

	// map of DataRecorders set or reset in this sample interval: {metric name ->
	// WeakReference to DataRecorder}.
	private Map currentRecorders = new HashMap();

	// map of DataRecorders from this plugin in the last sample interval.
	// contents are shifted into this map from currentRecorders in
	// processMissingResults.
	private Map previousRecorders = new HashMap();

	private StringEventDataRecorder fCommandRecorder;
	
	private boolean fIsRunning;
	
	ProcessPlugin(IndexedProperties configProps, String myKey, String myName, String cmd) throws IllegalConfigurationException
	{
		super(configProps, myKey, myName);
		fCommand = cmd;
		// The command is split with quote handling, so a quoted argument containing spaces stays
		// one argument to exec.
		fCommandArray = QuotedStringToStringArray(fCommand);
		
		String metricNotReportedActionPropName = myKey + "metricNotReportedAction";

		String notReportedActionStr = configProps.getProperty(metricNotReportedActionPropName);

		if (notReportedActionStr != null)
		{
			boolean valueValid = false;

			for (int i = 0; i < metricNotReportedActionValue.length; ++i)
			{
				if (notReportedActionStr.equals(metricNotReportedActionValue[i]))
				{
					// An unrecognized value only logs a warning and keeps the default "same".
					metricNotReportedAction = i;
					valueValid = true;
					EPAgent.GetInstance().getFeedback().info(
						fModule,
						"Plugin " + fName + " metric not reported action set to '" + notReportedActionStr + "'");
					break;
				}
			}

			if (!valueValid)
			{
				EPAgent.GetInstance().getFeedback().warn(
					fModule,
					"Plugin " + fName + " invalid value '" + notReportedActionStr + "' for configuration property '" + metricNotReportedActionPropName + "'");
			}
		}
		
		try
		{
			fCommandRecorder = DataRecorderFactory.createStringEventDataRecorder(fThisPluginMetricPath + ":Command");
			fCommandRecorder.recordDataPoint(fCommand);
		}
		catch (IllegalMetricNameException ime)
		{
			throw new IllegalConfigurationException(ime);
		}
	}
	
	protected void doRunPlugin() throws InterruptedException
	{
		
		synchronized (this)
		{
			// Guards against overlapping runs of the same plugin instance: a second call returns
			// immediately.
			if (fIsRunning)
				return;
			fIsRunning = true;
		}
		
		if (!isStateless())
		{
			// Only stateful plugins are counted and interrupted by the shutdown hook; stateless
			// ones are left to finish on their own.
			synchronized (threadCountLock)
			{
				if (!beingShutdown)
				{
					listOfPluginThreads.add(new WeakReference(Thread.currentThread()));
					threadCount += 1;
				}
				else
				{
					// The agent is getting shutdown, don't start any more plugins!
					fIsRunning = false;
					return;
				}
			}
		}
		
		fProcess = null;
		startProcess();
		boolean running = (fProcess != null);
		
		try
		{
			while (!Thread.currentThread().isInterrupted() && running)
			{
				// check if external process has exited
				try 
				{
					// exitValue() throws IllegalThreadStateException while the process is alive,
					// so it serves as a non-blocking liveness check.
					int status = fProcess.exitValue();
					running = false;
					EPAgent.GetInstance().getFeedback().debug(fModule, "Process has exited with: " + status);
				} 
				catch (IllegalThreadStateException e) 
				{
					// then the process is still running, do nothing
				}
				// Runs once more after exit is detected, so output produced just before the
				// process ended is still drained.
				processResults();
				if ((!Thread.currentThread().isInterrupted()) && running) 
				{
					try 
					{
						// Polls every 100 ms because processResults only reads lines already
						// available and never blocks.
						Thread.sleep(100);
					} 
					catch (InterruptedException ie)
					{
						// restore the interrupt flag so the loop ends and the
						// "finally" code cleans up
						Thread.currentThread().interrupt(); 
					}
				}
			}
		}
		finally
		{
			try
			{
				closeIOStreams();
			}
			finally
			{
				// Interrupt status is checked after the streams are closed. Stateful plugins
				// rethrow it as InterruptedException so the caller sees the stop.
				if (Thread.currentThread().isInterrupted())
				{
					EPAgent.GetInstance().getFeedback().info(fModule, "Plugin " + fName + " is stopping...");
				}
				if (!isStateless())
				{
					destroyOSProcess();
					
					synchronized (threadCountLock)
					{
						threadCount -= 1;
						if (threadCount == 0)
						{
							threadCountLock.notify();
						}
					}
					
					if (Thread.currentThread().isInterrupted())
					{
						synchronized (this)
						{
							fIsRunning = false;
						}
						throw new InterruptedException("EPAgentSubProcessDestroyed"); 
					}
				}
				else
				{
					// do not destroy process but wait for it to completion 
					processMissingResults();
					
					// process might have terminated while processing results
					if(this.fProcess != null)
					{
						try
						{
							this.fProcess.waitFor();
						}
						catch(InterruptedException ie)
						{
							// ignored
						}
					}
				}
				
				synchronized (this)
				{
					fIsRunning = false;
				}
			}
		}
	}
	
	private void startProcess()
	{
		EPAgent.GetFeedback().debug(fModule, "Starting plugin process: " + fCommand);
		IOException ex = null;
		try 
		{
			fProcess = Runtime.getRuntime().exec(fCommandArray);
		} 
		catch (IOException e) 
		{
			ex = e;
			EPAgent.GetInstance().getFeedback().error(fModule, "Error starting plugin process: " + e.getMessage());
			EPAgent.GetInstance().getFeedback().debug(fModule, "Error starting plugin process: " + e.getMessage() + stack2string(e));
		} 
		finally 
		{
			if (fProcess != null) 
			{
				try 
				{
					// The child's stdin is closed right away; the plugin never writes to it.
					fProcess.getOutputStream().close();
				} 
				catch (IOException e) 
				{
					EPAgent.GetInstance().getFeedback().debug(fModule, "Error closing outputStream. Plugin " + fName + stack2string(e));
				} 
				finally 
				{
					if (ex != null) 
					{
						closeIOStreams();
					}
				}
			}
		}
	}
	
	private void processResults()
	{
		// New readers are built on every poll, wrapping the same process streams. Buffered data a
		// previous reader had read ahead but not returned is dropped.
		inBuffer = new BufferedReader(new InputStreamReader(fProcess.getInputStream()));
		errReader = new BufferedReader(new InputStreamReader(fProcess.getErrorStream()));
		try
		{
			String inString;
			
			// ready() keeps readLine from blocking on a partial or empty pipe. A line without its
			// newline yet can still block.
			while (!Thread.currentThread().isInterrupted() && inBuffer.ready() && (inString = inBuffer.readLine()) != null)
			{
				inString = inString.trim();
				
				if (inString.length() == 0)
					continue;
				
				EPAgent.GetFeedback().debug("Process plugin parsing line: " + inString);
				
				Object result = EPAgent.GetInstance().parseResults("Plugin " + getName(), inString);
				
				if (result != null)
				{
					if (result instanceof DataRecorder)
					{
						DataRecorder recorder = (DataRecorder) result;

						String name = recorder.getMetricName();
						// record that this recorder was reported
						if (metricNotReportedAction != ACTION_SAME)
						{
							// Only tracked for "zero" and "stop". Removing the name from
							// previousRecorders exempts this recorder from this round's action.
							currentRecorders.put(name, new WeakReference(recorder));
							// the action will apply to this recorder
							previousRecorders.remove(name);
						}
					}
				}
			}
			
			String errString;
			
			while (!Thread.currentThread().isInterrupted() && errReader.ready() && (errString = errReader.readLine()) != null)
			{
				EPAgent.GetInstance().getFeedback().error(fModule, "[ stderr ] " + errString);
			}
		}
		catch (InterruptedIOException ioe)
		{
			// Re-sets the interrupt flag so the doRunPlugin loop ends and its cleanup runs.
			EPAgent.GetFeedback().debug(fModule, "Plugin " + getName() + ", got an InterruptedIOException while stopping this plugin", ioe);
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
			EPAgent.GetInstance().getFeedback().error(fModule, "Error in plugin " + getName(), e);
		}
	}
	
	private void processMissingResults()
	{
		if (metricNotReportedAction != ACTION_SAME)
		{
			Iterator i = previousRecorders.values().iterator();
			
			while (i.hasNext())
			{
				WeakReference wref = (WeakReference) i.next();
				if (wref == null)
					continue;

				// Weak references let recorders that are no longer used elsewhere be collected;
				// collected entries are skipped.
				DataRecorder recorder = (DataRecorder) wref.get();
				if (recorder == null)
					continue;

				switch(metricNotReportedAction)
				{
					case ACTION_ZERO:
						// action zero
						// we can't zero out a string or timestamp data recorder
						if ((recorder instanceof StringEventDataRecorder) || (recorder instanceof TimestampDataRecorder))
						{
							// Inside the switch, continue moves to the next recorder; the recorder
							// is not zeroed.
							continue;
						}
						
						try
						{
							recorder.recordValue("0");
						}
						catch (IllegalValueException e)
						{
							continue;
						}
						break;

					case ACTION_STOP:
						// Remove this metric from the Enterprise Manager.
						recorder.reinitialize();

					// ACTION_STOP falls through to here, which only breaks.
					default:
						// don't know about this action, don't do anything.
						break;
				}
			}
			// reiniatialize recorders map
			previousRecorders.clear();
			// Recorders reported in this round become the candidates for the action in the next
			// call.
			previousRecorders.putAll(currentRecorders);
			currentRecorders.clear();
		}
	}
	
	public void destroyOSProcess()
	{
		try
		{
			// the process is null if it could not be started
			if (fProcess != null)
			{
				fProcess.destroy();
			}
		}
		finally
		{
			// Cleared in finally so later calls see the process as gone even if destroy() throws.
			fProcess = null;
		}

		EPAgent.GetInstance().getFeedback().info(fModule, "The process started by plugin " + fName + " was destroyed");
	}
	
	private void closeIOStreams()
	{
		try
		{
			if (inBuffer != null)
			{
				try
				{
					inBuffer.close();
				}
				catch (IOException e)
				{
					EPAgent.GetInstance().getFeedback().debug(fModule, "Error closing inBuffer. Plugin " + fName + stack2string(e));
				}
				finally
				{
					inBuffer = null;
				}
			}
		}
		finally
		{
			// Nested finally blocks ensure errReader is closed and nulled even when closing
			// inBuffer fails.
			if (errReader != null)
			{
				try
				{
					errReader.close();
				}
				catch (IOException e)
				{
					EPAgent.GetInstance().getFeedback().debug(fModule, "Error closing errReader. Plugin " + fName + stack2string(e));
				}
				finally
				{
					errReader = null;
				}
			}
		}

	}
	
	/** 
	 * Helper method that returns the stack trace produced by the exception
	 * provided as a string with CRs.
	 * @param e
	 * @return String
	 */
	public static String stack2string(Exception e)
	{
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// The trace is wrapped in dashed lines so it stands apart inside a log message.
			return "------\r\n" + sw.toString() + "------\r\n";
		}
		catch (Exception e2)
		{
			return "bad stack2string";
		}
	}
}
