/*
 * A feature whose methods all have empty bodies, so code holding it can call the push, pop,
 * boundary, reset and teardown hooks without any effect and without checking for null.
 */
package com.dorratra.introscope.agent.blamestackfeature;

/**
 * A blame stack feature that does nothing.
 */
public class NullBlameStackFeature implements IBlameStackFeature {
	public void onBeforePush(BlameStackFeatureStackEntry pushingEntry) {		
	}

	public void onAfterPop(BlameStackFeatureStackEntry poppingEntry, BlameStackFeatureStackEntry topEntry) {		
	}

	public void tearDown() {
	}
	
	public void setFrontBoundary(String frontBoundaryComponentName) {
	}

	public void setEndBoundary(String endBoundaryComponentName) {
	}
	
	public void reset() {
	}
}
