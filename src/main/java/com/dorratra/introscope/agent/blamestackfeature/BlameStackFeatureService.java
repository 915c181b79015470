/*
 * Keeps feature factories in a static list shared by every instance, and registers with the
 * agent's component tracer when the service starts. Readers get a copy of the list.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A feature service to store feature factories, which are later used to
 * supply features to blame stacks.
 */
public class BlameStackFeatureService extends ASimpleService {

  /**
   * Every access synchronizes on this list itself.
   */
  private static List/* < IBlameStackFeatureFactory > */featureFactories = new ArrayList();

  public static void addFeatureFactory(
      IBlameStackFeatureFactory featureFactory) {
    synchronized (featureFactories) {
      featureFactories.add(featureFactory);
    }
  }

  public BlameStackFeatureService() {
    super("Blame Stack Feature Service");
  }

  protected void doStartService(IAgent agent, Map cfg) throws Exception {
    agent.IAgent_getComponentTracer().registerBlameStackFeatureService();
  }

  /**
   * Returns a snapshot copy, so callers can iterate it without the lock, and later additions do
   * not change a list already handed out.
   */
  public List getFeatureFactories() {
    synchronized (featureFactories) {
      ArrayList list = new ArrayList(featureFactories);
      return list;
    }
  }

}
