/*
 * Manages the set of feature factories that blame stacks use, and notifies listeners when that set
 * changes.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import java.util.List;

public interface IBlameStackFeatureAdministrator {

  public void addFeatureFactory(IBlameStackFeatureFactory featureFactory);

  public void removeFeatureFactory(IBlameStackFeatureFactory featureFactory);

  public List /* <IBlameStackFeatureFactory> */getFeatureFactories();

  public void addFeatureChangeListener(IFeatureChangeListener listener);
}
