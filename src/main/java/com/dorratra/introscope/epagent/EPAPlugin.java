/*
 * Base class for agent plugins. The constructor decides whether a plugin is stateful or stateless
 * from its key root, reads exactly one of a cron schedule or a delay for stateless plugins, and
 * registers per-plugin metrics under EPAgent|Plugins|<name>. run is the thread entry point:
 * stateful plugins loop forever and restart after each exit, while stateless plugins run once.
 * That single run is wrapped in a TimedCallable, which calls back into call, whenever the agent
 * config has a non-zero timeout. Subclasses supply doRunPlugin, and QuotedStringToStringArray
 * splits a quoted command string into tokens.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Callable;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.TimedCallable;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.TimeoutException;
import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IllegalValueException;
import com.dorratra.introscope.epagent.api.IntCounterDataRecorder;
import com.dorratra.introscope.epagent.api.LongAverageDataRecorder;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.introscope.epagent.api.TimestampDataRecorder;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Vector;

abstract class EPAPlugin implements Runnable, Callable {
        private static final String kDelaySubKey = "delayInSeconds";
        private static final String kScheduleSubKey = "schedule";

        /**
         * Searched for anywhere in the key root, so the name list a plugin was listed under
         * decides whether it is stateless.
         */
        private static final String kStatelessSearchKey = ".stateless.";

        private boolean fStateless;

	/**
	 * Stays -1 for stateful plugins and for plugins driven by a cron schedule; otherwise it holds
	 * the delay in milliseconds.
	 */
	private int fInterval = -1;
	private String fCronSchedule;

        final String fThisPluginMetricPath;
	final Module fModule;
	final String fName;

        private IntCounterDataRecorder fExectionCount;
        private IntCounterDataRecorder fErrorCount;
	private LongAverageDataRecorder fExecutionTime;
	private TimestampDataRecorder fLastRunTime;
	private StringEventDataRecorder fSchedule;
        private IntCounterDataRecorder fTimeoutCount;


        /**
         * myKey must end with "." because subkeys such as schedule and delayInSeconds are appended
         * to it directly.
         */
        protected EPAPlugin(IndexedProperties configProps, String myKey, String myName) throws IllegalConfigurationException {
                fStateless = -1 != myKey.indexOf(kStatelessSearchKey);

                fThisPluginMetricPath = "EPAgent|Plugins|" + myName;
		fModule = new Module(EPAgent.kModule.toString() + " " + myName);
		fName = myName;

		if(isStateless()) {
		    String schedule = configProps.getProperty(myKey + kScheduleSubKey);
		    String delayString = configProps.getProperty(myKey + kDelaySubKey);
		    // A stateless plugin needs exactly one of schedule and delayInSeconds; having both, or
		    // neither (the final else), is a configuration error.
		    if(null != schedule && null != delayString){
		        String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateless_plugin_both_types_1P", getName());
		        throw new IllegalConfigurationException(s);
		    } else if(null != schedule) {
			fCronSchedule = schedule;
		    } else if(null != delayString) {
                        delayString = delayString.trim();
			int delay;
			try {
				delay = Integer.parseInt(delayString);
                                // A zero or negative delay is turned into a NumberFormatException
                                // so it gets the same invalid-delay message as non-numeric text:
                                // "0" fails, while " 5 " is trimmed and gives an fInterval of
                                // 5000.
                                if(1 > delay) {
				    throw new NumberFormatException(String.valueOf(delay));
				}
			} catch(NumberFormatException x) {
				String t = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_delay_2P", delayString, getName());
				throw new IllegalConfigurationException(t);
			}
			fInterval =  delay * 1000;
                    } else {
                            String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("need_schedule_or_delay_1P", getName());
                            throw new IllegalConfigurationException(s);
                        }
                }

		try {
		        fExectionCount = DataRecorderFactory.createIntCounterDataRecorder(fThisPluginMetricPath + ":Run Count");
		        fErrorCount = DataRecorderFactory.createIntCounterDataRecorder(fThisPluginMetricPath + ":Error Count");
			fExecutionTime = DataRecorderFactory.createLongAverageDataRecorder(fThisPluginMetricPath + ":Response Time (ms)");
			fLastRunTime = DataRecorderFactory.createTimestampDataRecorder(fThisPluginMetricPath + ":Last Run Time");
			fSchedule = DataRecorderFactory.createStringEventDataRecorder(fThisPluginMetricPath + ":Schedule");
		        // The Schedule metric shows "stateful", the cron text, or the interval in
		        // milliseconds; for example, a delay of 5 shows "5000".
		        String schedule = isStateless() ? (null == fCronSchedule ? String.valueOf(fInterval) : fCronSchedule) : "stateful";
			fSchedule.recordDataPoint(schedule);
			if(isStateless()) {
				// Only stateless plugins get a timeout counter, because only they go through
				// runOnceTimed; for stateful plugins the field stays null.
				fTimeoutCount = DataRecorderFactory.createIntCounterDataRecorder(fThisPluginMetricPath + ":Timeout Count");
			}
		} catch(IllegalMetricNameException x) {
			throw new IllegalConfigurationException(x);
                }
	}

        public void run() {
            String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("starting_plugin_1P", getName());
            EPAgent.GetFeedback().info(fModule, s);
            if(!isStateless()) {
                runForever();
            } else {
                // The timeout is read from the agent config on every run, and a value of 0 skips
                // the timed wrapper entirely.
                if(EPAgent.GetInstance().getConfig().detectStalledPlugins()) {
                    int timeout = EPAgent.GetInstance().getConfig().getPluginTimeout();
                    runOnceTimed(timeout);
                } else {
                    runPlugin();
                }
            }
        }

        /**
         * A timeout is counted apart from errors. Failures inside doRunPlugin are already counted
         * by runPlugin, so the second catch handles anything else the timed call throws.
         */
        private void runOnceTimed(long limit) {
            try {
                new TimedCallable(this, limit).call();
            } catch(TimeoutException t) {
                fTimeoutCount.add(1);
                String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateless_plugin_timeout_1P", getName());
                EPAgent.GetFeedback().error(fModule, s);
            } catch(Throwable t) {
                fErrorCount.add(1);
                String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateless_plugin_error_1P", getName());
                EPAgent.GetFeedback().error(fModule, s, t);
            }
	}

        /**
         * This is the Callable entry point that TimedCallable invokes; it produces no result and
         * always returns null.
         */
        public Object call() {
            runPlugin();
            return null;
        }

        private void runPlugin() {
            // The start time is both the Last Run Time timestamp and the base for the
            // response-time measurement; a rejected timestamp does not stop the run.
            long start = System.currentTimeMillis();
            try {
                fLastRunTime.recordTimestamp(start);
            } catch (IllegalValueException x) {
                    // ignored
            }
            fExectionCount.add(1);
            try {
                doRunPlugin();
            } catch(InterruptedException t) {
                fErrorCount.add(1);
                EPAgent.GetFeedback().debug(fModule, "Plugin: " + getName() + " got: " + t.toString() + " due to timeout");
            } catch(Throwable t) {
                fErrorCount.add(1);
                String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateless_plugin_error_1P", getName());
                EPAgent.GetFeedback().error(fModule, s, t);
            }
            // The duration is recorded whether doRunPlugin returned normally or failed.
            long duration = System.currentTimeMillis() - start;
            fExecutionTime.recordDataPoint(duration);
	}

        private void runForever() {
            // Any return or exception from doRunPlugin counts as the plugin quitting: it is
            // logged, counted as an error and restarted. Only an InterruptedException whose
            // message is EPAgentSubProcessDestroyed, matched ignoring case, ends the loop.
            while(true) {
                long start = System.currentTimeMillis();
                try {
                    fLastRunTime.recordTimestamp(start);
                    fExectionCount.add(1);
                    doRunPlugin();
                } catch (InterruptedException ie) {
                    if (ie.getMessage().equalsIgnoreCase("EPAgentSubProcessDestroyed")) {
                        return;
                    }
                } catch (Throwable t) {
                    // falls through to the error report and restart below
                }
                String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateful_plugin_quit_1P", getName());
                EPAgent.GetFeedback().error(fModule, s);
                fErrorCount.add(1);
                long duration = System.currentTimeMillis() - start;
                fExecutionTime.recordDataPoint(duration);

                // wait a half-minute before re-running the plug-in
                final long delayTime = 30000;
                // Restarts are spaced at least 30 s apart, measured from the start of the run: a
                // plugin that quit after 5000 ms sleeps 25000 ms, while one that ran for 40 s
                // restarts at once. An interrupted sleep just restarts early.
                final long runTime = System.currentTimeMillis() - start;
                if (runTime < delayTime) {
                    try {
                        Thread.sleep(delayTime - runTime);
                    } catch (InterruptedException x) {
                        // doesn't matter
                    }
                }
                s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("stateful_plugin_restart_1P", getName());
                EPAgent.GetFeedback().error(s);
            }
        }

	protected abstract void doRunPlugin() throws InterruptedException;

        boolean isStateless() {
                return fStateless;
        }

	int getInterval() {
		return fInterval ;
	}
	
	String getSchedule() {
		return fCronSchedule;
	}

	String getName() {
		return fName;
        }

        // Return an array of strings containing all the tokens in quotedString,
        // which is escaped with double quotes using StreamTokenizer syntax.
    protected static String [] QuotedStringToStringArray(String quotedString) {
        Vector temp = new Vector();
        StreamTokenizer st = new StreamTokenizer(new StringReader(quotedString));

        // resetSyntax clears the tokenizer defaults. Characters '!' to 0xff become word
        // characters, 0 to 32 become separators and '"' delimits quoted tokens; because quoteChar
        // is set last it overrides the word range. For example, run.sh "a b" c gives run.sh, a b
        // and c.
        st.resetSyntax();
        st.wordChars('!', 0xff);
        st.whitespaceChars(0, 32);
        st.quoteChar('"');

        // If an IOException ends tokenizing early, the tokens read so far are still returned.
        try {
            // -1 is StreamTokenizer.TT_EOF; both word tokens and quoted tokens put their text in
            // sval.
            while (-1 != st.nextToken()) {
                temp.add(st.sval);
            }
        } catch (IOException x) {
            // Do nothing
        }

        String [] result = new String[temp.size()];
        temp.toArray(result);
        return result;
    }
}
