package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.IObjectAction;
import com.dorratra.util.adt.IObjectFilter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * This class represents a thread-safe AgentMetric pool implementation.
 * </p><p>
 * To avoid threading issues, the metrics are kept in a concurrent map obtained
 * from the agent's concurrent map factory.
 * </p>
 * 
 */
public class ConcurrentAgentMetricPool implements AgentMetric.IAgentMetricPool {

	/**
	 * Maps an AgentMetricKey to an AgentMetric object.
	 */
	private final Map fMetricMap;

	/** 
	 * Max number of metrics that can be defined by the agent.  
	 */
	private int fMetricClamp = -1;

	/** 
	 * Keeps count of the number of metrics defined by the agent.  
	 */
	private final IGuaranteedCounter fMetricCounter;

	/**
	 * The module feedback channel utilized by the pool.
	 */
	private IModuleFeedbackChannel fFeedbackChannel;

	/**
	 * Our threads use this as a "helper" when stuffing metric pointers into arrays.
	 * If this isn't static, we'll end up creating a new array when calling toArray everytime, which is slow.
	 */
	public static final AgentMetric[] kZeroLengthAgentMetricArray = new AgentMetric[0];

	/**
	 *  Stores the current metric clamping status:  
	 *  <ul>
	 *    <li>0 - Metric clamp is not enabled</li>
	 *    <li>1 - Metric clamp is defined and is reached</li>
	 *    <li>2 - Metric clamp is defined and not reached</li>
	 *  </ul>
	 *  Defaulted to 0 = clamp is not defined
	 */
    private static volatile byte fMetricClampStatus = 0;

	private volatile IAgent fAgent;

	ConcurrentAgentMetricPool( IAgent agent ) {
		this.fAgent = agent;
		this.fFeedbackChannel = agent.IAgent_getModuleFeedback();
		this.fMetricMap = agent.IAgent_getConcurrentMapFactory().getConcurrentMap("AgentMetricPool");
		this.fMetricCounter = agent.IAgent_getGuaranteedCounter();
	}

    /**
     *  Sets the max limit of metrics to be defined by the agent.
     *  If there are already more metrics defined than the value to set
     *  then all new requests for metrics will be denied
     * 
     *  @param clampVal Absolute limit to place on the number of metrics which can be defined,
     *                  or zero for unlimited.
     */
    public void setMetricClamp( int clampVal ) {
    	// The counter can drift from the map size, for example when racing inserts collide, so it
    	// is reset before a new clamp takes effect.
    	this.fMetricCounter.getAndSet( this.fMetricMap.size() ); // resync the counter with the current metric count
    	this.fMetricClamp = clampVal;
    }

    /**
     *  Returns the max limit of metrics allowed to be defined by the agent
     *  
     *  @return The absolute limit on number of metrics which can be defined or zero for unlimited.
     */
    public int getMetricClamp() {
        return this.fMetricClamp;
    }

	/**
	 * Verify that we haven't hit our clamp.  If we are going to blow through it, fire off a one time message.
	 * @return true if we are allowed to create another metric.
	 */
	private boolean checkMetricClamp() {
		// A clamp of zero or less means unlimited, so no counting is done at all.
		if ( this.fMetricClamp > 0 ) {
			// up the counter
			int metricCount = this.fMetricCounter.next();
			// The counter is incremented before the check. With a clamp of 100, the call that
			// makes the count 100 is still allowed and warns once; later calls undo their
			// increment and are refused.
			if ( metricCount >= this.fMetricClamp ) {
				if ( metricCount == this.fMetricClamp ) {
					this.fFeedbackChannel.warn("Absolute metric clamp of " + this.fMetricClamp + " reached, no more metrics can be created.  Instrumentation on this application should be reduced.");
					this.fFeedbackChannel.warn("Note: if no more metrics can be created when the agent starts up, there may be exceptions in the startup process. Increasing the clamp value may solve these exceptions.");
					AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, metricCount, true);
					fMetricClampStatus = AgentEventPublisher.EVENT_METRIC_CLAMPED;
					return true;
				}
                // decrement our earlier increment, the metric will not be created
                this.fMetricCounter.prev();
				return false; 
			} else if (fMetricClampStatus == AgentEventPublisher.EVENT_METRIC_CLAMPED) {
				AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, metricCount, false);
				fMetricClampStatus = AgentEventPublisher.EVENT_METRIC_UNCLAMPED;
			}
		}
		return true;
	}

	/**
	 * <p>
	 * Looks up a metric using it's attribute name.
	 * If the metric was not found, and insertOnFailure is enabled, this
	 * method will create and return a new metric with the given name and attribute type.
	 * If the metric was not found and insertOnFailure is disabled, null is returned.
	 * </p>
	 */
	public AgentMetric lookupMetricWithTypeCheck(String metricName, int metricType, boolean doUntypedLookup, boolean insertOnFailure) throws BadlyFormedNameException, ConflictingTypesException {

		// An untyped lookup uses type 15 as the key, so the stored metric's real type must be
		// checked afterwards.
		boolean doTypeCheck = doUntypedLookup;
		int type = (doUntypedLookup) ? MetricTypes.kUnknownType : metricType;

		AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName, type);
		AgentMetric result = null;

		result = (AgentMetric) this.fMetricMap.get(key);

		if ( result == null ) {
			// no metric was found
			if ( insertOnFailure ) {
				// make sure we aren't above the clamp
				if ( !checkMetricClamp()  ) {
					// Callers get a placeholder metric instead of null once the clamp refuses
					// creation.
					return AgentMetric.kNullAgentMetric;
				}
				
				// if allowed, create a metric with the requested attribute type
				key = new AgentMetric.AgentMetricKey(metricName, metricType);
				
				// we've already validated the requested attribute type in the current
				// key, so we don't need to perform a type-check on the created metric
				doTypeCheck = false;
				// New metrics are stored under the requested type, not under the untyped key 15.
				result = new AgentMetric(metricName, metricType);

				// inserts are serialized so that only one metric is stored per key
				synchronized ( this ) {
					AgentMetric existing = (AgentMetric) this.fMetricMap.get(key);
					if ( existing != null ) {
						// if we encountered a key that already exists, another thread added it.
						// We'll subtrack out our extra count and use its metric.
						this.fMetricCounter.prev(); 
						result = existing;
					} else {
						this.fMetricMap.put( key, result );
					}
				}
			}
		}
		
		// if needed, check the attribute type of the returned metric
		if ( result != null && doTypeCheck ) {
			int existingType = result.getAttributeType();
			// A mismatch throws rather than returning a metric of a different type.
			if ( !TypeInquisitor.isSameType(existingType, metricType) ) {
				ILocalizableMessage message = new FormattedLocalizableMessage("Metric_Type_Mismatch", metricName);
				throw new ConflictingTypesException("Mismatched metric types for " + metricName + ": " +
					"Existing=" + existingType + " " +
					"Requested=" + metricType,
					message );
			}
		}
		
		return result;
	}
	
	// Looks up the metric with the untyped attribute type
	public AgentMetric lookupExistingMetric(String metricName, boolean throwOnFail) throws MetricNotFoundException, BadlyFormedNameException {

		// Always looks up under type 15; returns null when the metric is missing and throwOnFail
		// is false.
		AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName, MetricTypes.kUnknownType);		
		AgentMetric result = (AgentMetric) this.fMetricMap.get(key);

		if ( result == null ) {
			if ( throwOnFail ) {
				throw new MetricNotFoundException("Failed to find metric: " + metricName );
			}
		}
		
		return result;
	}

	public AgentMetric[] getAllAgentMetrics() {
		// Passing a zero-length array makes toArray allocate one of the right size and type.
		AgentMetric[] result = (AgentMetric[])this.fMetricMap.values().toArray(kZeroLengthAgentMetricArray);
		return result;
	}

	public AgentMetric[] getAgentMetrics(IObjectFilter filter) {

		ArrayList results = new ArrayList(this.fMetricMap.size());

		Iterator i = this.fMetricMap.entrySet().iterator();

		while ( i.hasNext() ) {
			Map.Entry entry = (Map.Entry)i.next();
			AgentMetric value = (AgentMetric)entry.getValue();
			// Null values are skipped here, but executeOnAllAgentMetrics passes them straight to
			// the action.
			if ( (value != null) && filter.matches(value) ) {
				results.add(value);
			}
		}

        return (AgentMetric[])results.toArray(kZeroLengthAgentMetricArray);
    }


    public void executeOnAllAgentMetrics(IObjectAction action) {

		Iterator i = this.fMetricMap.entrySet().iterator();

		while ( i.hasNext() ) {
			Map.Entry entry = (Map.Entry)i.next();
			AgentMetric value = (AgentMetric)entry.getValue();
			action.execute(value);
		}
	}

	public int getNumberAgentMetrics() {
		return this.fMetricMap.size();
	}

	private AgentMetric removeAgentMetric(AgentMetric.AgentMetricKey key) {
		AgentMetric metric = (AgentMetric) this.fMetricMap.remove(key);
		if( metric != null ) {
			// The counter is lowered only when something was actually removed, which keeps it
			// matched to the map size.
			this.fMetricCounter.prev();
			// Leaving the reached state publishes the event once and moves the status to 2, so the
			// event is not repeated.
			if ( fMetricClampStatus == AgentEventPublisher.EVENT_METRIC_CLAMPED ) { // clamp was reached
				AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, 
						getNumberAgentMetrics(), 
						false); // dropped below clamp 
				fMetricClampStatus = AgentEventPublisher.EVENT_METRIC_UNCLAMPED;
			}
		}
		return metric;
	}
	
	public AgentMetric removeAgentMetric(String metricName, int metricType) {
		AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName, metricType);		
		return removeAgentMetric(key);
	}

	public AgentMetric removeAgentMetric(AgentMetric metric) {
		// The key must be built from the metric's own URL and type, matching how it was inserted.
		AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metric.getAttributeURL(), metric.getAttributeType());		
		return removeAgentMetric(key);
	}

    public void setNotUseThreadLocal() {
        // This is not used in ConcurrentAgentMetricPool implementation.
    }
}
