/*
 * Wraps a fixed array of AgentMetric values so that it can act as a value object: equals and
 * hashCode compare and combine the slots in order, and toString lists them in brackets. Each null
 * slot is replaced at construction by AgentMetric.kNullAgentMetric, so later code meets the shared
 * placeholder instead of null. The static getInstance overloads only forward to the two
 * constructors, packing one to six metrics into a new array. assertNoNullMetric then checks an
 * instance for placeholder slots.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.wilyassert.AssertionFailureException;

/**
 * Object holding one or more AgentMetric objects.
 * Null entries are replaced by AgentMetric.kNullAgentMetric.
 */
public class AAgentMetricArray {

	private final AgentMetric[] fArray;
	private final int fArrayLength;
	
	/**
	 * Keeps the caller's array itself and overwrites its null slots in place, so the caller sees
	 * the placeholders afterwards; a null array throws NullPointerException when its length is
	 * read.
	 */
	public AAgentMetricArray(AgentMetric[] pArray) {
		fArray = pArray;
		fArrayLength = pArray.length;
		for (int i = 0; i < fArrayLength; i++) {
			if (fArray[i] == null) {
				fArray[i] = AgentMetric.kNullAgentMetric;
			}
		}
	}	
	
	/**
	 * Copies into a new array; each non-null entry is cast, so an element that is not an
	 * AgentMetric throws ClassCastException here.
	 */
	public AAgentMetricArray(Object[] pArray) {
		fArray = new AgentMetric[pArray.length];
		fArrayLength = pArray.length;
		for (int i = 0; i < fArrayLength; i++) {
			if ((pArray[i] == null)) fArray[i] = AgentMetric.kNullAgentMetric;
			else fArray[i] = (AgentMetric) pArray[i];
		}
	}	
	
	public static AAgentMetricArray getInstance(AgentMetric[] pArray) {
		AAgentMetricArray result = new AAgentMetricArray(pArray); 
		return result;
	}
	
	public static AAgentMetricArray getInstance(Object[] pArray) {
		AAgentMetricArray result = new AAgentMetricArray(pArray); 
		return result;
	}

	public static AAgentMetricArray getInstance(AgentMetric pMetric) {
		AAgentMetricArray result = new AAgentMetricArray(new AgentMetric[]{pMetric});
		return result;
	}
	
	public static AAgentMetricArray getInstance(AgentMetric pMetric1, AgentMetric pMetric2) {
		AAgentMetricArray result = new AAgentMetricArray(new AgentMetric[]{pMetric1, pMetric2});
		return result;
	}
	
	public static AAgentMetricArray getInstance(AgentMetric pMetric1, AgentMetric pMetric2, AgentMetric pMetric3) {
		AAgentMetricArray result = new AAgentMetricArray(new AgentMetric[]{pMetric1, pMetric2, pMetric3});
		return result;
	}

	public static AAgentMetricArray getInstance(AgentMetric pMetric1, AgentMetric pMetric2, AgentMetric pMetric3, AgentMetric pMetric4) {
		AAgentMetricArray result = new AAgentMetricArray(new AgentMetric[]{pMetric1, pMetric2, pMetric3, pMetric4});
		return result;
	}

	public static AAgentMetricArray getInstance(AgentMetric pMetric1, AgentMetric pMetric2, AgentMetric pMetric3, AgentMetric pMetric4, AgentMetric pMetric5) {
		AAgentMetricArray result = new AAgentMetricArray(new AgentMetric[]{pMetric1, pMetric2, pMetric3, pMetric4, pMetric5});
		return result;
	}

	public static AAgentMetricArray getInstance(AgentMetric pMetric1, AgentMetric pMetric2, AgentMetric pMetric3, AgentMetric pMetric4, AgentMetric pMetric5, AgentMetric pMetric6) {
		AAgentMetricArray result = new AAgentMetricArray(new AgentMetric[]{pMetric1, pMetric2, pMetric3, pMetric4, pMetric5, pMetric6});
		return result;
	}

	public boolean equals(Object pOther) {
		if (pOther == null) return false;
		if (!(pOther instanceof AAgentMetricArray)) return false;
		Object[] otherArray = ((AAgentMetricArray)pOther).fArray;
		if (otherArray.length != fArrayLength) return false;
		// Slots are compared with equals position by position, so [a, b] and [b, a] are not equal.
		for (int i = 0; i < fArrayLength; i++) {
			Object metric1 = fArray[i];
			Object metric2 = otherArray[i];
			if (metric1 == null ? metric2 != null : !metric1.equals(metric2)) return false;
		}
		return true;
	}
	
	/**
	 * Returns the internal array itself, so a write through it changes what equals, hashCode and
	 * toString see for this instance.
	 */
	public Object[] getMetrics() {
		return fArray;
	}
	
	public int hashCode() {
		// Starts from 17 and folds every slot in order through HashCodeUtils, so the same metrics
		// in another order give a different hash input.
		int result = 17;
		for (int i = 0; i < fArrayLength; i++) {
			result = HashCodeUtils.unsafeAccumulateHashCode(result, fArray[i]);
		}
		return result;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("[");
		for (int i = 0; i < fArrayLength; i++) {
			sb.append(fArray[i]);
			// The separator goes only between slots, so two metrics print as [a, b] and an empty
			// array prints as [].
			if (i < fArrayLength-1) sb.append(", ");
		}
		return sb.append("]").toString();
	}

	/**
	 * Compares each slot by identity with the shared placeholder, so an instance built from any
	 * null metric always fails here.
	 */
	public static void assertNoNullMetric(AAgentMetricArray pArray) {
		for (int i = 0; i < pArray.fArrayLength; i++) {
			if (pArray.fArray[i] == AgentMetric.kNullAgentMetric) throw new AssertionFailureException(); 
		}
	}
}
