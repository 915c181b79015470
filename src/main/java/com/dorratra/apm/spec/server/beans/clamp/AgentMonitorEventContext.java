/*
 * Carries one monitoring event as a string-keyed map of parameters, filled by the nested Builder
 * and read through the event-node methods. The Builder constructor records source, type, current
 * value, threshold and a timestamp of construction time, its chained setters add or overwrite
 * entries, and build() hands that same map to the context after checking four required keys. The
 * context has no sub-nodes and reports zero duration, and serialization writes and reads only the
 * map object.
 */
package com.dorratra.apm.spec.server.beans.clamp;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AgentMonitorEventContext implements IEventDataNode, Externalizable, Comparable {

	private static final String kEventSourceParameterName = "EVENT_SOURCE";
	private static final String kEventTypeParameterName = "EVENT_TYPE";
	private static final String kCurrentValueParameterName = "CURRENT_VALUE";
	private static final String kEventThresholdParamName = "THRESHOLD";
	private static final String kEventTimestampParamName = "TIMESTAMP";
	private static final String kEventActiveParamName = "ACTIVE";
	private static final String kEventContextualInfo = "EVENT_CONTEXTUAL_INFO";
	private static final String kEventMetricParamName = "EVENT_METRIC";
	private static final String kEventMetricAttrTypeParamName = "EVENT_METRIC_ATTRTYPE";

	public static class Builder {

		/**
		 * Shared with the built context rather than copied, so calls on this Builder after build()
		 * also change that context's parameters.
		 */
		Map contextualMap = new HashMap();

		public Builder(String eventSource, String eventType, Number threshold, Number currentValue) {
			contextualMap.put(kEventSourceParameterName, eventSource);
			contextualMap.put(kEventTypeParameterName, eventType);
			// Both numbers are truncated to their int value before being stored as text, so a
			// current value of 2.9 is kept as "2"; a null number throws NullPointerException here.
			contextualMap.put(kCurrentValueParameterName, String.valueOf(currentValue.intValue()));
			contextualMap.put(kEventThresholdParamName, String.valueOf(threshold.intValue()));
			// Defaults to construction time; timestamp(long) can replace it before build().
			contextualMap.put(kEventTimestampParamName, String.valueOf(System.currentTimeMillis()));
		}

		public Builder context(String contextualInfo) {
			return contextParameter(kEventContextualInfo, contextualInfo);
		}

		public Builder active(boolean state) {
			return contextParameter(kEventActiveParamName, String.valueOf(state));
		}

		public Builder timestamp(long timestamp) {
			return contextParameter(kEventTimestampParamName, String.valueOf(timestamp));
		}

		/**
		 * Stores any key, including the required ones, and replaces an existing value; a null
		 * stored under a required key makes build() throw IllegalArgumentException.
		 */
		public Builder contextParameter(String contextParam, String value) {
			contextualMap.put(contextParam, value);
			return this;
		}

		public AgentMonitorEventContext build() {
			return new AgentMonitorEventContext(this);
		}
	}

	private Map contextualMap = null;
	private static final long serialVersionUID = -5863172218276854319L;
	private static final String kErrorMsg = "[One of the required parameters : Event Source, Event Type, Threshold, or Current Value is missing]";

	/**
	 * Needed by Externalizable; the map stays null until readExternal fills it.
	 */
	public AgentMonitorEventContext() {

	}

	public AgentMonitorEventContext(Builder builder) {
		Map params = builder.contextualMap;
		if (params.get(kEventSourceParameterName) == null || params.get(kEventThresholdParamName) == null
				|| params.get(kEventTypeParameterName) == null || params.get(kCurrentValueParameterName) == null) {
			throw new IllegalArgumentException(kErrorMsg);
		}
		this.contextualMap = builder.contextualMap;
	}

	public long getStartTime() {
		// Parses the stored text, so a timestamp entry replaced with non-numeric text makes this
		// throw NumberFormatException.
		Long time = Long.valueOf((String) contextualMap.get(kEventTimestampParamName));
		return time.longValue();
	}

	public long getDuration() {
		return 0;
	}

	public Map getParameters() {
		return Collections.unmodifiableMap(contextualMap);
	}

	public Set getParameterNames() {
		return Collections.unmodifiableSet(contextualMap.keySet());
	}

	public String getParameterValue(String name) {
		return (String) contextualMap.get(name);
	}

	public int getSubNodeCount() {
		return 0;
	}

	public IEventDataNode getSubNode(int index) {
		return null;
	}

	public String getResource() {
		return (String) contextualMap.get(kEventSourceParameterName);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(contextualMap);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		contextualMap = (Map) in.readObject();
	}

	/**
	 * Returns 0 for null or an object of another class; otherwise 1 when this start time is
	 * earlier or equal and -1 when later, so sorting puts the newest context first, e.g. this at
	 * 100 against other at 200 gives 1.
	 */
	public int compareTo(Object obj) {
		if (obj == null || !(this.getClass().getName().equals(obj.getClass().getName())))
			return 0;
		else {
			if ((this.getStartTime() <= ((AgentMonitorEventContext) obj).getStartTime()))
				return 1;
			else
				return -1;
		}
	}
}
