/*
 * A single-method contract by which an implementation names itself with a feature key string.
 */
package com.dorratra.introscope.agent;

public interface ILegacyFeature {
	String getFeatureKey();
}
