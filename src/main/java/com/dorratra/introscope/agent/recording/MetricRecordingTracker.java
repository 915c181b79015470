package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Vector;

/**
 * Tracks the on/off state of an individual metric.
 *
 * <p>Metrics are shutoff when any of the following conditions are met
 * <ul>
 * <li>The global recording toggle is off.
 * <li>The per metric recording toggle is off.
 * </ul>
 * <p>
 * A metric becomes turned on when all turn off conditions no longer apply.
 * <p>
 * Any number of IMetricRecordingListener instances may be added to an instance of this class.  Any
 * change made to the on/off state of this object will be propogated to all listeners.
 * <p>
 * MetricRecordingTracker notifies the listeners associated with it
 * through the administrator instance it is constructed with.
 *
 * @see com.dorratra.introscope.agent.recording.MetricRecordingAdministrator
 */
public final class MetricRecordingTracker {

	/**
	 * These constants name the stored value of a shut-off flag, where true means off.
	 */
	private static final boolean kShutOff = true;
	private static final boolean kNotShutOff = false; 
	
    private final MetricRecordingAdministrator fAdministrator;
    private final AgentMetric             fMetric;
    private final IDataAccumulator   fDataAccumulator;
    private final Vector             fMetricRecordingListeners;
    /**
     * The metric is off if either the global or the per-metric toggle is off; see isMetricShutOff.
     */
    private boolean                  fGlobalShutOff;
    private boolean                  fMetricShutOff;
    private boolean                  fIsBasedOnSharedElement;

    /**
     * Creates a recording tracker for the given metric.  The recording state of this metric is
     * based on the global toggle and the per metric recording toggle as specified in this constructor.
     * @param administrator The administrator that delivers listener notifications
     * @param metric The metric associated with the tracker
     * @param globalShutOff true if the global toggle is shut off
     * @param isShutOff is the metric shutoff
     * @param dataAccumulator the dataAccumulator to use
     * @see IDataAccumulator
     */
    MetricRecordingTracker(MetricRecordingAdministrator administrator, AgentMetric metric, boolean globalShutOff, boolean isShutOff, IDataAccumulator dataAccumulator) {
        fAdministrator = administrator;
        fMetric = metric;
        fGlobalShutOff = globalShutOff;
        fDataAccumulator = dataAccumulator;
        fMetricRecordingListeners = new Vector(1);
        fMetricShutOff = isShutOff;
        // Every tracker has an internal listener that keeps the accumulator's shut-off flag in
        // step. The rewind sets it to the initial state right away.
        addMetricRecordingListenerWithRewind(new AccumulatorStateUpdater());
    }

    /**
     * If the metric is shut off, the global toggle is turned on.  If the metric is then no longer
     * shut off, listeners are notified through the administrator.
     * @return true if the shutoff state changed
     */
    synchronized boolean turnGlobalToggleOn() {
    	boolean didChange = false;
        if (isMetricShutOff()) {
            fGlobalShutOff = kNotShutOff;
            if (!isMetricShutOff()) {
                notifyListeners(false);
                didChange = true;
            }
        }
        return didChange;
    }

    /**
     * Shuts the global toggle off.  If the metric was not already shutoff MetricRecorderListeners
     * are notified through the administrator.
     * @return true if the shutoff state changed
     */
    synchronized boolean shutGlobalToggleOff() {
    	boolean didChange = false;
        if (!isMetricShutOff()) {
            notifyListeners(true);
            didChange = true;
        }
        fGlobalShutOff = kShutOff;
        return didChange;
    }
    
    /**
     * Turns the per metric toggle on, notifying listeners if the metric is no longer shut off.
     * @return true if the shutoff state changed
     */
    synchronized boolean turnMetricOn() {
    	boolean didChange = false;
    	if (isMetricShutOff()) {
    		fMetricShutOff = kNotShutOff;
    		if (!isMetricShutOff()) {
    			notifyListeners(false);
    			didChange = true;
    		}
    	}
    	return didChange;
    }
    
    /**
     * Shuts the per metric toggle off, notifying listeners if the metric was not already shut off.
     * @return true if the shutoff state changed
     */
    synchronized boolean shutMetricOff() {
    	boolean didChange = false;
    	if (!isMetricShutOff()) {
    		notifyListeners(true);
    		didChange = true;
    	}
    	fMetricShutOff = kShutOff;
    	return didChange;
    }

    /**
     * Notifies all the listeners of a change in state.
     */
    private void notifyListeners(boolean shutoffState) {
        for (int i = 0; i < fMetricRecordingListeners.size(); ++i) {
            IMetricRecordingListener listener = (IMetricRecordingListener) fMetricRecordingListeners.elementAt(i);
            if (shutoffState) {
                fAdministrator.notifyListenerOfShutOffMetric(listener, fMetric);
            }
            else {
                fAdministrator.notifyListenerOfTurnedOnMetric(listener, fMetric);
            }
        }
    }
    
    /**
     * Notifies the listeners that are aging listeners that the metric has aged.
     */
    void notifyListenersOfAgedMetric() {
        for (int i = 0; i < fMetricRecordingListeners.size(); ++i) {
            Object listener = fMetricRecordingListeners.elementAt(i);
            if (listener instanceof IMetricAgedListener) {
            	((IMetricAgedListener)listener).IMetricAgedListener_metricIsAged(fMetric);
            }
        }
    }

    boolean isMetricShutOff() {
        return fGlobalShutOff || fMetricShutOff;
    }
    
    /**
     * @return the data accumulator associated with this tracker's metric
     */
    IDataAccumulator getDataAccumulator() {
        return fDataAccumulator;
    }

    /**
     * Adds a listener for metric recording state changes.  The listener is immediately notified
     * of the current state of the metric.  This state will held until a change occurs and the
     * listener is notified again.
     * @param listener receives state change notices
     */
    synchronized void addMetricRecordingListenerWithRewind(IMetricRecordingListener listener) {
        fMetricRecordingListeners.addElement(listener);
        rewindStateForListener(listener);
    }

    private void rewindStateForListener(IMetricRecordingListener listener) {
        if (isMetricShutOff()) {
            fAdministrator.notifyListenerOfShutOffMetric(listener, fMetric);
        }
        else {
            fAdministrator.notifyListenerOfTurnedOnMetric(listener, fMetric);
        }
    }

    /**
     * Removes a listener for metric recording state changes.
     *
     * @param listener the listener to remove
     */
    synchronized void removeMetricRecordingListener(IMetricRecordingListener listener) {
        fMetricRecordingListeners.removeElement(listener);
    }

    /**
     * Removes all listeners without further notification.
     */
    synchronized void removeAllListeners() {
        fMetricRecordingListeners.removeAllElements();
    }
    
    public void setBasedOnSharedElement(boolean basedOnShareElement){
    	fIsBasedOnSharedElement = basedOnShareElement;
    	
    }
    
    public boolean isBasedOnSharedElement(){
    	return fIsBasedOnSharedElement;
    }
    

    /**
     * Mirrors the metric's on/off state into its data accumulator.
     */
    private final class AccumulatorStateUpdater implements IMetricRecordingListener {
        public void IMetricRecordingListener_metricIsShutOff(AgentMetric metric) {
            getDataAccumulator().IDataAccumulator_setShutOff(true);
        }
        public void IMetricRecordingListener_metricIsTurnedOn(AgentMetric metric) {
            getDataAccumulator().IDataAccumulator_setShutOff(false);
        }
    };
}
