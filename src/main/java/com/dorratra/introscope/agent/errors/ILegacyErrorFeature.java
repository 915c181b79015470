/*
 * Legacy feature that flags an error message and returns a boolean result.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.ILegacyFeature;

public interface ILegacyErrorFeature extends ILegacyFeature {
  boolean flagErrorInManagedApplication (String errorMessage);
}
