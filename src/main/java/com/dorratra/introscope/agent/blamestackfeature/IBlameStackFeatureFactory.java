/*
 * Creates one feature for each blame stack, receiving that stack.
 */
package com.dorratra.introscope.agent.blamestackfeature;

public interface IBlameStackFeatureFactory {

  public IBlameStackFeature newFeature(BlameStackFeatureBlameStack blameStack);
}
