/*
 * Creates a DefaultBackendFeature for each blame stack and binds it to the thread that asked for
 * it, so code on that thread can reach the feature through getFeatureForCurrentThread without
 * holding the stack. A thread with no binding, or one cleared by forgetFeatureForCurrentThread,
 * gets NullDefaultBackendFeature.INSTANCE instead.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

public class DefaultBackendFeatureFactory implements IBlameStackFeatureFactory {

  private static ThreadLocal thread2backendFeature = new ThreadLocal();

  public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
    DefaultBackendFeature defaultBackendFeature = new DefaultBackendFeature(stack);
    // A later newFeature call on the same thread replaces this binding.
    thread2backendFeature.set(defaultBackendFeature);
    return defaultBackendFeature;
  }

  public static IDefaultBackendFeature getFeatureForCurrentThread() {
    DefaultBackendFeature defaultBackendFeature = (DefaultBackendFeature) thread2backendFeature.get();
    if (defaultBackendFeature == null) {
      return NullDefaultBackendFeature.INSTANCE;
    }
    else {
      return defaultBackendFeature;
    }
  }

  public static void forgetFeatureForCurrentThread() {
    thread2backendFeature.set(null);
  }
}
