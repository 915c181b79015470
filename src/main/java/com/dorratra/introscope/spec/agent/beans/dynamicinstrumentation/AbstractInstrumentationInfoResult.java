package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Result holding instrumentation details grouped in a map; each value in the map is a Collection
 * of info objects.
 */
public abstract class AbstractInstrumentationInfoResult extends DynamicInstrumentationResult {

	/**
	 * A map whose values are Collections of InstrumentationInfo
	 */
	protected Map instrumentationInfo;

	public AbstractInstrumentationInfoResult(int errorCode) {
		super(errorCode);
	}

	public AbstractInstrumentationInfoResult() {
		// empty constructor
	}

	public AbstractInstrumentationInfoResult(DynamicInstrumentationResult input) {
		super(input);
	}

	/**
	 * Gets a list of all InstrumentationInfo objects associated with this result
	 * 
	 * @return the requested list
	 */
	public List getInstrumentationInfos() {
		List result = new ArrayList();
		// The getter is used instead of the field, so a null map gives an empty list rather than
		// an exception.
		Iterator i = getIntrumentationInfo().values().iterator();
		while (i.hasNext()) {
			// Every map value is cast to Collection; a value of any other type throws
			// ClassCastException.
			result.addAll((Collection) i.next());
		}
		return result;
	}

	/**
	 * Sets the InstrumentationInfo map of this result
	 * 
	 * @param instrumentationInfo
	 *            the map to use
	 */
	protected void setInstrumentationInfo(Map instrumentationInfo) {
		this.instrumentationInfo = instrumentationInfo;
	}

	/**
	 * Gets the InstrumentationInfo Map for this result
	 * 
	 * @return information about the actual directives within a PBD file. May not be <code>null</code>.
	 */
	public Map getIntrumentationInfo() {
		// Created on first use, so callers never get null back from this method.
		if (this.instrumentationInfo == null) {
			this.instrumentationInfo = new HashMap();
		}
		return this.instrumentationInfo;
	}

	public void clearIntrumentationInfo() {
		// Allocates the map when it is null, so that clearing never dereferences null.
		if (this.instrumentationInfo == null) {
			this.instrumentationInfo = new HashMap();
		}
		this.instrumentationInfo.clear();
	}

}
