/*
 * Runs as a heartbeat behavior that, while metric aging is switched on, asks each registered
 * IRemoveMetricDataListener to remove aged metric data. Five hot configuration properties,
 * registered in the constructor, feed the volatile fields that hold the on/off switch, the period,
 * the chunk size, the exclusion filter and the timeslice count, and execute reads them on every
 * run. The behavior is registered with the heartbeat when the first listener is added and closed
 * when the last one is removed, so it runs only while someone is listening. The listener list is
 * guarded by this object's monitor.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Periodically asks its registered listeners to remove aged metric data.
 */
public class RemoveMetricDataWatcher implements ITimestampedRunnable {
    private final List listeners = new ArrayList(3);
    private final IntervalHeartbeat heartbeat;

    /**
     * These fields are written by configuration property callbacks and by add/remove calls, and
     * read on the heartbeat thread, so volatile makes each new value visible there without
     * locking.
     */
    private volatile IRegisteredBehavior behavior;
    private volatile boolean removeMetricOn;
    private volatile int timeInterval;
    private volatile int dataChunk;
    private volatile MetricExclusionFilter fMetricExclusionFilter;
    private volatile int fMetricRemovalTimesliceIntervals;
    
    public RemoveMetricDataWatcher(IntervalHeartbeat heartbeat, ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
        this.heartbeat = heartbeat;
                
        defineConfigurationProperties(configManager, module, feedback, localizer);
    }
    
    /**
     * Registers the metric aging hot properties with the configuration manager.
     */
    private void defineConfigurationProperties(ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
        configManager.add(new BooleanConfigurationProperty("introscope.agent.metricAging.turnOn",//$NON-NLS-1$
                                                           Boolean.FALSE,
                                                           "Agent_Metric_Aging",//$NON-NLS-1$
                                                           feedback,
                                                           module,
                                                           localizer) {
            public void set(Object value) {
                if (value != null) {
                    removeMetricOn = ((Boolean)value).booleanValue();
                }
            }
        });
            
        // Period of the aging behavior in seconds (units key and the times 1000 in startBehavior),
        // default 1800.
        configManager.add(new IntegerConfigurationProperty("introscope.agent.metricAging.heartbeatInterval",//$NON-NLS-1$
                                                                 new Integer(1800),
                                                                 "Agent_Metric_Aging_Interval",//$NON-NLS-1$
                                                                 "Hot_Property_Units_Seconds",//$NON-NLS-1$
                                                                 false,
                                                                 false,
                                                                 feedback,
                                                                 module,
                                                                 localizer) {
            public boolean validate(Object value) {
                // Range checking happens only when the heartbeat's minimum period is 1800;
                // otherwise the value is accepted with a warning and nothing else is checked.
                if (heartbeat.getMinimumPeriodInMillis() != 1800) {
                    getFeedback().warn("The aging heartbeat has been set to " + heartbeat.getMinimumPeriodInMillis() + " and validation of the proposed value " + value + " for the property " + "introscope.agent.metricAging.heartbeatInterval" + " is not possible. The property value will be accepted as is");
                    return true;
                }
                if (value != null) {
                    // Below 120 is rejected, so 119 throws while 120 and the default 1800 pass.
                    if (((Integer)value).intValue() < 120) {
                        throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getLocalizedString("Hot_Property_Invalid_Message"));
                    }
                }                
                return true;
            }
            
            public void set(Object value) {
                // Only stored here; a running behavior keeps the period it was registered with,
                // which is read in startBehavior.
                timeInterval = ((Integer)value).intValue();
            }
        });
        
        configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.metricAging.dataChunk",//$NON-NLS-1$
                                                           new Integer(500),
                                                           "Agent_Metric_Aging_DataChunk",//$NON-NLS-1$
                                                           null,
                                                           true,
                                                           false,
                                                           feedback,
                                                           module,
                                                           localizer) {
            public void set(Object value) {
               dataChunk = ((Integer)value).intValue();
            }
        });
        
        configManager.add(new ConfigurationProperty("introscope.agent.metricAging.metricExclude.ignore",//$NON-NLS-1$
        										   new ArrayList(),
                                                   "Agent_Metric_Aging_Exclusion_List",//$NON-NLS-1$
                                                   null,
                                                   true,
                                                   false, 
                                                   true,
                                                   feedback,
                                                   module,
                                                   localizer) {
            // Each entry of the exclusion list is trimmed before it reaches set.
            public Object convert(String string) {
                return string.trim();
            }
            
            public void set(Object value) {
            	// A new filter replaces the old one whole, so a run in execute uses either the old
            	// filter or the new one, never a half-built one.
            	String[] exclusionList = (String[])((List)value).toArray(new String[0]);
            	fMetricExclusionFilter = new MetricExclusionFilter(exclusionList);
            }
        });
        
        configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.metricAging.numberTimeslices",//$NON-NLS-1$
						           new Integer(3000),
						           "Agent_Metric_Aging_Timeslice_Intervals",//$NON-NLS-1$
						           null,
						           true,
						           false,
						           feedback,
						           module,
						           localizer) {
			// The stored value is twice the configured count, so the default 3000 becomes 6000
			// when passed to each listener.
			public void set(Object value) {
				// We double the number of timeslice intervals
				fMetricRemovalTimesliceIntervals = ((Integer)value).intValue()*2;
			}
        });
    }
    
    
    /**
     * This method is called by the Heartbeat.  When metric aging is turned on, it asks each registered listener to remove aged metric data.
     * @param nowInMillis The time stamp that triggered this execution, in milliseconds
     */
    public void ITimestampedRunnable_execute(long nowInMillis) {
        // With aging off, a run does nothing, but the behavior stays registered and picks up a
        // later switch-on at its next run.
        if (!removeMetricOn) {
            return;
        }
        
        List iterateOn = null;
        // The list is copied under the lock, so listener work runs without holding the monitor and
        // concurrent addListener or removeListener calls cannot disturb the loop.
        synchronized(this) {            
            if (listeners.size() > 0) {
                iterateOn = new ArrayList(listeners);              
            }
        }

        if (iterateOn != null) {
            Iterator iter = iterateOn.iterator();
            while (iter.hasNext()) {
                IRemoveMetricDataListener current = (IRemoveMetricDataListener)iter.next();
                // The listener's timestamp is set both before and after its removal pass,
                // bracketing the time the pass took.
                current.setUpdateTimestamp(System.currentTimeMillis());
                current.removeMetricData(dataChunk, fMetricExclusionFilter, fMetricRemovalTimesliceIntervals);
                current.setUpdateTimestamp(System.currentTimeMillis());
            }
        }
    }

    
    /**
     * This method disconnects the RemoveMetricDataWatcher from the event loop, by stopping and shutting down the Behavior
     */
    public void shutdown() {
        // Null until startBehavior has run, so shutting down before any listener was added is
        // harmless.
        if (behavior != null) {
            behavior.close();
        }
    }
      
    /**
     * This method starts this class as a behavior. It should be called after the configuration has been initialized
     */
    public void startBehavior() {
        // The period is fixed here from the current timeInterval, for example 1800 seconds giving
        // 1,800,000 milliseconds.
        behavior = heartbeat.addBehavior(this,
                                         "Remove Metric Data",//$NON-NLS-1$
                                          true,
                                          timeInterval * 1000,
                                          false);
    }

    
    public void addListener(IRemoveMetricDataListener listener) {
        // Only the transition from zero listeners to one starts the behavior; registration happens
        // outside the lock.
        boolean startBehavior = false;
        synchronized (this) {
            if (listeners.size() == 0) {
                startBehavior = true;
            }
            listeners.add(listener);
        }
        if (startBehavior) {
            startBehavior();
        }
    }
    
    
    public boolean removeListener(IRemoveMetricDataListener listener) {
        boolean result = false;
        boolean shutdown = false;
        synchronized (this) {
            // Returns false when the list is empty or the listener is not in it; shutdown happens
            // only when a removal empties the list.
            if (listeners.size() > 0) {
                result = listeners.remove(listener);
                if (listeners.size() == 0) {
                    shutdown = true;
                }
            }
        }
        if (shutdown) {
            this.shutdown();
        }
        return result;
    }
    
    
    protected int getTimeInterval() {
    	return timeInterval;
    }
}
